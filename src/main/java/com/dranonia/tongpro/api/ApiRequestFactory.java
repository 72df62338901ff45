/*
 * Builds the requests the app sends to its backend. Almost every method takes the client from
 * `HttpRequestClient.getInstance`, points it at the one script path `/api_pro/api.asp` and names a
 * server command. It then adds that command's parameters under fixed keys and returns the client
 * without running it, so the caller decides when it goes out. `getNewAlarm` instead builds a new
 * `PlatformHttpClient` for the alarm endpoint. `deleteAttachFiles` is the only method that sends
 * anything itself, through Retrofit to the file server. A single instance, holding the context
 * from its first `getInstance` call, is shared.
 */
package com.dranonia.tongpro.api;

import android.content.Context;

import com.dranonia.tongpro.api.request.ApiClientFactory;
import com.dranonia.tongpro.api.request.ApiService;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.http.PlatformHttpClient;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRequestFactory {

	/**
	 * Context handed to every client built here; reached through `getInstance`, it is the context
	 * of the first caller for as long as the static instance lives.
	 */
	private Context context;
	private static ApiRequestFactory instance;

	public ApiRequestFactory(Context context) {
		this.context = context;
	}

	/**
	 * Lazily creates the shared instance. Every later call returns that instance and ignores its
	 * own context argument.
	 */
	public static ApiRequestFactory getInstance(Context context)
	{
		if (instance == null)
			instance = new ApiRequestFactory(context);
		return instance;
	}

	/**
	 * The password travels with the changed item in the same request; `updateItem` is a single
	 * string whose content the caller composes.
	 */
	public HttpRequestClient updateUserInfo(int appNumber, String userPwd, String updateItem)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("UpdateUserInfo");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("u_userPWD", userPwd);
		localHttpRequestClient.addParameter("updateItem", updateItem);

		return localHttpRequestClient;
	}

	/**
	 * Only the app number is sent to identify the account.
	 */
	public HttpRequestClient withdrawUser(int appNumber)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("WithdrawUser");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);

		return localHttpRequestClient;
	}

	/**
	 * The whole lookup value goes in the single parameter `ud`, not in separate fields.
	 */
	public HttpRequestClient getUserData(String userInfoJson)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("getUserDataByKey");

		localHttpRequestClient.addParameter("ud", userInfoJson);

		return localHttpRequestClient;
	}

	/**
	 * Device details are read from `DeviceUtils.getPhoneInfo` first. `getStringOrDefault` supplies
	 * unknown when a value is absent, so both `modelName` and `osVersion` are always added.
	 * `u_isTest` is fixed at 0.
	 */
	public HttpRequestClient sendLoginLog(int appNumber)
	{
		JSONObject phoneInfo = DeviceUtils.getPhoneInfo(this.context);
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("LoginLog");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("u_isTest", 0);
		localHttpRequestClient.addParameter("modelName", JsonUtil.getStringOrDefault(phoneInfo, "modelName", "unknown"));
		localHttpRequestClient.addParameter("osVersion", JsonUtil.getStringOrDefault(phoneInfo, "osVersion", "unknown"));

		return localHttpRequestClient;
	}

	// 새알람여부 조회
	public PlatformHttpClient getNewAlarm( String memNum, String schoolId )
	{
		// Unlike the other builders, this creates a new client on every call. It uses `addParam`
		// instead of `addParameter` and sets no command; the path comes from
		// `ApiConstants.newAlarmPath`.
		PlatformHttpClient request  = new PlatformHttpClient( context );

		request.setApiPath( ApiConstants.newAlarmPath);
		request.addParam("memNum", memNum);
		request.addParam("schoolId", schoolId);

		return request;
	}

	/**
	 * `infoType` chooses the lookup. All three identity values are added unconditionally, so empty
	 * ones are still sent.
	 */
	public HttpRequestClient getUserJoinInfo( String pInfoType, String pUserNameVal, String pPhoneNumberVal, String pUserIdVal )
	{
		HttpRequestClient request = HttpRequestClient.getInstance(this.context);

		request.setApiPath("/api_pro/api.asp");
		request.setCommand("GetUserJoinInfo");

		request.addParameter("infoType", pInfoType);
		request.addParameter("u_userName", pUserNameVal);
		request.addParameter("u_phoneNumber", pPhoneNumberVal);
		request.addParameter("u_userID", pUserIdVal);

		return request;
	}

	/**
	 * Does nothing for an empty list. Otherwise each element is cast to `String`, so a non-String
	 * entry throws `ClassCastException` before any request is made.
	 */
	public void deleteAttachFiles(ArrayList files)
	{
		int i = files.size();
		if (i > 0)
		{
			String[] fileNames = new String[i];
			for (int j = 0; j < i; j++)
				fileNames[j] = ((String)files.get(j));

			MiscUtils.joinList(files, ",");
			String pathAndQuery = "/proc/t3file_batch_delete.asp?" + fileNames;
			Logger.logDebug("DeleteAttachFile --> " + pathAndQuery);

			// The base URL gets a trailing slash, because Retrofit requires base URLs to end in
			// one.
			ApiService api = (ApiService)new ApiClientFactory<>().createService(this.context, ApiConstants.fileUrl + "/", ApiService.class);
			// Both callbacks are empty, so neither the response nor a failure is passed back to
			// the caller.
			api.batchDeleteFiles(fileNames).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, Throwable t)
				{
				}

				@Override
				public void onResponse( Call call, Response response)
				{
				}
			});
		}
	}

	/**
	 * Identifies the item by school id together with community id, both as ints.
	 */
	public HttpRequestClient deleteCommunity(int appNumber, int schoolId, int communityId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("DeleteCommunity");
		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID",  communityId);

		return localHttpRequestClient;
	}

	/**
	 * Sends the same four keys as `getClassAttendanceList`; only the command name differs.
	 */
	public HttpRequestClient getClassAttSliderDate(int appNumber, int schoolId, String classId, String attDate)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetClassAttSliderDate");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("attDate", attDate);

		return localHttpRequestClient;
	}

	public HttpRequestClient getClassAttendanceList(int appNumber, int schoolId, String classId, String attDate)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetClassAttendanceList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("attDate", attDate);

		return localHttpRequestClient;
	}

	/**
	 * The date goes under `examDT` here, not `attDate` as in the attendance calls.
	 */
	public HttpRequestClient getClassExamList(int appNumber, int schoolId, String examDate)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath( "/api_pro/api.asp" );
		localHttpRequestClient.setCommand("GetClassExamList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("examDT", examDate);

		return localHttpRequestClient;
	}

	/**
	 * Base class roster; `getClassStudentListHw` adds the community id and `searchType` on top of
	 * these keys.
	 */
	public HttpRequestClient getClassStudentList(int appNumber, int schoolId, String classId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetClassStudentList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("c_classID", classId);

		return localHttpRequestClient;
	}

	/**
	 * Same keys as `getClassStudentList` plus `cmt_communityID` and `searchType`, under the
	 * `GetClassStudentList_HW` command.
	 */
	public HttpRequestClient getClassStudentListHw(int appNumber, int schoolId, int communityId, String classId, String searchType)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetClassStudentList_HW");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("searchType", searchType);

		return localHttpRequestClient;
	}

	/**
	 * Fetches a single community entry by app number, school id and community id.
	 */
	public HttpRequestClient getCommunityInfo(int appNumber, int schoolId, int communityId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetCommunityInfo");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);

		return localHttpRequestClient;
	}

	/**
	 * The school key is spelled `s_schoolid` in lower case for this command. `listType`,
	 * `lastIndex`, `isLikeList` and `isReadList` are all sent as ints exactly as passed.
	 */
	public HttpRequestClient getCommunityInfoLikeRead(int appNumber, int schoolId, int communityId, int listType, int lastIndex, int isLikeList, int isReadList)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetCommunityInfoLikeRead");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolid", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("listType", listType);
		localHttpRequestClient.addParameter("lastIndex", lastIndex);
		localHttpRequestClient.addParameter("isLikeList", isLikeList);
		localHttpRequestClient.addParameter("isReadList", isReadList);
		return localHttpRequestClient;
	}

	/**
	 * Here `classGroupTypeId` is a String and `classId` an int, whereas the class calls above take
	 * `classId` as a String. `stName` is added even when empty.
	 */
	public HttpRequestClient getCommunityList(int appNumber, int schoolId, int communityTypeId, int targetTypeId, String classGroupTypeId, int classId, int lastIndex, String stName)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetCommunityList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("cd_communityTypeID", communityTypeId);
		localHttpRequestClient.addParameter("cmt_targetTypeID", targetTypeId);
		localHttpRequestClient.addParameter("cd_classGroupTypeID", classGroupTypeId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("lastIndex", lastIndex);
		localHttpRequestClient.addParameter("stName", stName);

		return localHttpRequestClient;
	}

	/**
	 * `communityTargetId` is sent under `cmt_targetTypeID`, the same key `getCommunityList` uses
	 * for its `targetTypeId`.
	 */
	public HttpRequestClient getCommunityTargetList(int appNumber, int schoolId, int communityId, int communityTargetId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetCommunityTargetList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("cmt_targetTypeID", communityTargetId);

		return localHttpRequestClient;
	}

	/**
	 * Date range and student are passed as strings in `startDT`, `endDT` and `stUserNumber`; their
	 * format is left to the caller.
	 */
	public HttpRequestClient getExamAnalysisList(int appNumber, int schoolId, String classId, String stUserNumber, String startDT, String endDT)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetExamAnalysisList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("stUserNumber", stUserNumber);
		localHttpRequestClient.addParameter("startDT", startDT);
		localHttpRequestClient.addParameter("endDT", endDT);

		return localHttpRequestClient;
	}

	/**
	 * Same six keys as `getExamAnalysisList`, sent under the `GetExamAnalysisListClass` command
	 * instead.
	 */
	public HttpRequestClient getExamAnalysisListClass(int appNumber, int schoolId, String classId, String stUserNumber, String startDT, String endDT)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetExamAnalysisListClass");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("stUserNumber", stUserNumber);
		localHttpRequestClient.addParameter("startDT", startDT);
		localHttpRequestClient.addParameter("endDT", endDT);

		return localHttpRequestClient;
	}

	/**
	 * The user type goes under `cd_userTypeID` along with app number and school.
	 */
	public HttpRequestClient getTeacherClassList(int appNumber, int schoolId, int userTypeId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetTeacherClassList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("cd_userTypeID", userTypeId);

		return localHttpRequestClient;
	}

	/**
	 * Uses the lower-case key `s_schoolid`, like the like/read, comment and like commands.
	 */
	public HttpRequestClient getTongMenuList(int appNumber, int schoolId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("GetTongMenuList");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolid", schoolId);

		return localHttpRequestClient;
	}

	/**
	 * Keys are spelled `u_appnumber` and `s_schoolID` for this command, as in
	 * `reSendCommunityPush`. `isAddDefaultString` is always 1.
	 */
	public HttpRequestClient insertTongNotifyCommunity(int appNumber, int schoolId, int communityId, int targetTypeId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("InsertTongNotifyCommunity");

		localHttpRequestClient.addParameter("u_appnumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolID", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("cmt_targetTypeID", targetTypeId);
		localHttpRequestClient.addParameter("isAddDefaultString", 1);

		return localHttpRequestClient;
	}

	/**
	 * Only the app number is sent.
	 */
	public HttpRequestClient logOut(int appNumber)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("LogOut");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);

		return localHttpRequestClient;
	}

	/**
	 * The only builder without an app number; id and password are added as given.
	 */
	public HttpRequestClient loginUser(String userId, String userPwd)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("LoginUser");

		localHttpRequestClient.addParameter("u_userID", userId);
		localHttpRequestClient.addParameter("u_userPWD", userPwd);

		return localHttpRequestClient;
	}

	/**
	 * `procType` is sent together with the comment text, reply user, reply comment id and delete
	 * id. All eight keys go out on every call, whatever `procType` is, so the caller supplies a
	 * value for each.
	 */
	public HttpRequestClient procCommunityComment(int appNumber, int schoolId, int communityId, int procType, String comment, int replyUserNumber, int replyCommentId, int delCommentId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("ProcCommunityComment");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolid", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("procType", procType);
		localHttpRequestClient.addParameter("cmtc_contents", comment);
		localHttpRequestClient.addParameter("replyUserNumber", replyUserNumber);
		localHttpRequestClient.addParameter("replyCommentID", replyCommentId);
		localHttpRequestClient.addParameter("delCommentID", delCommentId);

		return localHttpRequestClient;
	}

	/**
	 * `myLikeNumber` is passed through unchanged under the same name.
	 */
	public HttpRequestClient procCommunityLike(int appNumber, int schoolId, int communityId, int myLikeNumber)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("ProcCommunityLike");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolid", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("myLikeNumber", myLikeNumber);

		return localHttpRequestClient;
	}

	/**
	 * `stUserNumberList` carries all affected students in one string; how they are joined is
	 * decided by the caller.
	 */
	public HttpRequestClient procHomeworkCheck(int appNumber, int schoolId, int communityId, String classId, String checkType, String stUserNumberList)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("ProcHomeworkCheck");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("checkType", checkType);
		localHttpRequestClient.addParameter("stUserNumberList", stUserNumberList);

		return localHttpRequestClient;
	}

	/**
	 * Ten arguments map to ten keys. Note `attendanceTypeId` is sent as `attTypeID`, and the two
	 * id lists as `caIDList` and `csIDList`.
	 */
	public HttpRequestClient procStudentAttendance(int appNumber, int schoolId, String classId, String attDate, int attendanceTypeId, String stUserNumberList, String caIdList, String csIdList, String memo, int schoolFeeType)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("ProcStudentAttendance");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("c_classID", classId);
		localHttpRequestClient.addParameter("attDate", attDate);
		localHttpRequestClient.addParameter("attTypeID", attendanceTypeId);
		localHttpRequestClient.addParameter("stUserNumberList", stUserNumberList);
		localHttpRequestClient.addParameter("caIDList", caIdList);
		localHttpRequestClient.addParameter("csIDList", csIdList);
		localHttpRequestClient.addParameter("memo", memo);
		localHttpRequestClient.addParameter("schoolFeeType", schoolFeeType);

		return localHttpRequestClient;
	}

	/**
	 * `isFavorite` is an int and `message` is free text, both added as given.
	 */
	public HttpRequestClient reSendCommunityPush(int appNumber, int schoolId, int communityId, int isFavorite, String message)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("ReSendCommunityPush");

		localHttpRequestClient.addParameter("u_appnumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolID", schoolId);
		localHttpRequestClient.addParameter("cmt_communityID", communityId);
		localHttpRequestClient.addParameter("isFavorite", isFavorite);
		localHttpRequestClient.addParameter("message", message);

		return localHttpRequestClient;
	}

	/**
	 * The command is `SendAuth_ToSms`; `isCheckUserHP` is sent as an int.
	 */
	public HttpRequestClient sendAuthToSms(int appNumber, int schoolId, String phoneNumber, int isCheckUserHP)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("SendAuth_ToSms");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("phoneNumber", phoneNumber);
		localHttpRequestClient.addParameter("isCheckUserHP", isCheckUserHP);

		return localHttpRequestClient;
	}

	/**
	 * `notifyType` is scoped by both app number and school id.
	 */
	public HttpRequestClient updateUserConfig(int appNumber, int schoolId, int notifyType)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("UpdateUserConfig");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("s_schoolId", schoolId);
		localHttpRequestClient.addParameter("notifyType", notifyType);

		return localHttpRequestClient;
	}

	/**
	 * The new school goes under `defaultSchoolID`, with no current school key.
	 */
	public HttpRequestClient updateUserDefaultSchool(int appNumber, int defaultSchoolId)
	{
		HttpRequestClient localHttpRequestClient = HttpRequestClient.getInstance(this.context);

		localHttpRequestClient.setApiPath("/api_pro/api.asp");
		localHttpRequestClient.setCommand("UpdateUserDefaultSchool");

		localHttpRequestClient.addParameter("u_appNumber", appNumber);
		localHttpRequestClient.addParameter("defaultSchoolID", defaultSchoolId);

		return localHttpRequestClient;
	}
}

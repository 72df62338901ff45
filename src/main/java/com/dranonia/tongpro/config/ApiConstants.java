/*
 * Holds server base URLs, endpoint paths and push settings used across the app. Paths are relative
 * and are joined to a base URL by callers, except the three screen paths, which are prefixed with
 * `eidUrl` here. Most fields are static and non-final, so a runtime change is seen everywhere.
 * However, `signinUrl`, `mypageInfoUrl` and `mypageSetUrl` are computed when the class loads and
 * keep their value if `eidUrl` changes later.
 */
package com.dranonia.tongpro.config;

import okhttp3.logging.HttpLoggingInterceptor;

public class ApiConstants {

	/**
	 * With level NONE, an OkHttp logging interceptor set to this value logs no request or response
	 * details.
	 */
	public final static HttpLoggingInterceptor.Level certMode = HttpLoggingInterceptor.Level.NONE;

	/**
	 * Base URLs have no trailing slash and paths start with one, so plain concatenation gives
	 * exactly one slash.
	 */
	public static String pfAppBaseUrl		           = "https://pfapp.classnote.example";
	/**
	 * `deleteAttachFiles` builds its Retrofit service from `fileUrl`; `fileServerUrl` currently
	 * holds the same address.
	 */
	public static String fileUrl                       = "https://f.classnote.example";
	public static String fileServerUrl                 = "https://f.classnote.example";

	public static String pushKey                       = "PLATFORM_TONG_PRO_PUSH_V1";
	public static String alarmChannelName              = "알림";

	public static String loginApiUrl                   = "https://apilogin.classnote.example";
	public static String eidUrl                        = "https://eid.classnote.example";

	// 앱버전
	public static String appVersionPath                = "/base/appVersion";
	// 앱멤버 통계
	public static String appMemLogPath                 = "/base/appMemLog";
	// 토큰발급
	public static String authTokenPath                 = "/base/authToken";
	// 토큰재발급
	public static String regenTokenPath                = "/base/regenToken";
	// 기관조회
	public static String companyListPath               = "/common/getcompanyList";
	// 앱 새토큰 재발급
	public static String newTokenIssuePath             = "/base/newTokenIssue";

	// 알림목록 조회
	public static String alarmListPath				= "/alarm/getAlarmList";
	// 새알람여부 조회
	public static String newAlarmPath				= "/alarm/getNewAlarm";
	// 알림읽기 처리
	public static String setReadAlarmPath			= "/alarm/setReadAlarm";

	public static String signinPath                    = "/signin";										// 로그인 화면
	public static String mypageInfoPath                = "/set/mypage#info";								// 내 정보 보기 화면
	public static String mypageSetPath                 = "/set/mypage#set";								// 내 정보 수정 화면

	public static String signinUrl                     = eidUrl + signinPath;
	public static String mypageInfoUrl                 = eidUrl + mypageInfoPath;
	public static String mypageSetUrl                  = eidUrl + mypageSetPath;
}

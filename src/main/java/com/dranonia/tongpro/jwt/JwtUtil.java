/*
 * Reads JWTs by splitting them on dots and Base64-URL-decoding a segment into JSON. Two getters
 * turn the payload's exp claim, given in seconds since the epoch, into "yyyy.MM.dd HH:mm" text.
 * One getter reads the token from the stored login info, and the other takes it as an argument.
 * saveJwtUserInfo stores the payload's userInfo object and memNum, then clears the stored default
 * login and default school info. It then walks subJoinList, and each matching entry's
 * tongTypeList, to store new defaults. The class has no fields apart from its single eagerly
 * created instance.
 */
package com.dranonia.tongpro.jwt;

import android.content.Context;
import android.util.Base64;

import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JwtUtil {

  /**
   * Created when the class loads; the class keeps no other state.
   */
  private static final JwtUtil instance = new JwtUtil();

  private JwtUtil() {
  }

  public static JwtUtil getInstance() {
    return instance;
  }

  private String formatExpiry(String exp) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    // exp is in seconds, and Date expects milliseconds, so "1700000000" becomes 1700000000000. A
    // missing or non-numeric exp makes Long.parseLong throw NumberFormatException, which the
    // callers' catch blocks do not catch.
    Date expriyAt = new Date(Long.parseLong(String.valueOf(exp)) * 1000L);
    return format.format(expriyAt);
  }

  private String decodeSegment(String segment) throws UnsupportedEncodingException {
    // URL_SAFE decodes the '-' and '_' alphabet that JWT segments use. The bytes are read as
    // UTF-8, a charset every Java platform must support.
    return new String(Base64.decode(segment, Base64.URL_SAFE), "UTF-8");
  }


  /**
   * accessToken 재발행 시간 만료 시간을 반환한다.
   *
   * @param context Application context
   * @return accessToken 재발행 시간 만료 시간
   */
  public String getAccessTokenExpiry(Context context) {
    String resultStr = "";
    try {
      String accessToken = JsonUtil.getString(UserPreferences.getInstance().getLoginTokenInfo(context), "accessToken");
      // An empty stored token returns "" without any decoding.
      if (StringDateUtils.isEmpty(accessToken)) {
        return "";
      }
      // Segment 1 is the payload. A token with no dot leaves a single element, so segments[1]
      // throws ArrayIndexOutOfBoundsException.
      String[] segments = accessToken.split("\\.");
      JSONObject payload = JsonUtil.parseObject(new String(decodeSegment(segments[1])));
      resultStr = formatExpiry(JsonUtil.getString(payload, "exp"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return resultStr;
  }

  /**
   * 매개변수로 입력된 accessToken의 토큰값을 분석하여 만료시간을 반환한다.
   *
   * @param accessToken access token 값
   * @return accessToken 만료시간
   */
  public String getExpiryFromToken(String accessToken) {
    // Same steps as getAccessTokenExpiry, but applied to the argument instead of the stored token.
    String resultStr = "";
    try {
      if (StringDateUtils.isEmpty(accessToken)) {
        return "";
      }
      String[] segments = accessToken.split("\\.");
      JSONObject payload = JsonUtil.parseObject(new String(decodeSegment(segments[1])));
      resultStr = formatExpiry(JsonUtil.getString(payload, "exp"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return resultStr;
  }

  /**
   * 새로운 엑세스토큰을 수신하면, 연동사용자 정보 및 연동학교 정보를 파싱하여 저장한다.
   *
   * @param context      Application context
   * @param accessToken  AccessToken 값
   * @param refreshToken RefresToken 값
   */
  public void saveJwtUserInfo(Context context, String accessToken, String refreshToken) {
    // 토큰 값은 로그에 남기지 않는다
    Logger.logErrorDetail("MyJwtUtil", "parseJwtUserInfo accessToken : > ****");
    Logger.logErrorDetail("MyJwtUtil", "parseJwtUserInfo refreshToken : > ****");
    // accessToken is not checked for null, so a null token throws NullPointerException here,
    // before anything is stored.
    String[] segments = accessToken.split("\\.");
    try {
      // All three segments are decoded first, so a token with fewer than three parts throws before
      // any preference is written.
      String header = new String(decodeSegment(segments[0]));
      String payload = new String(decodeSegment(segments[1]));
      String signature = new String(decodeSegment(segments[2]));

      JSONObject payloadObj = JsonUtil.parseObject(payload);
      // The whole userInfo object is stored before the subJoinList walk, so it is saved even when
      // that walk stops early.
      UserPreferences.getInstance().setPlatformUserInfo(context, JsonUtil.getObject(payloadObj, "userInfo"));

      String exp = JsonUtil.getString(payloadObj, "exp");

      JSONObject getUserInfo = JsonUtil.getObject(payloadObj, "userInfo");
      String memNum = JsonUtil.getStringOrDefault(getUserInfo, "memNum", "");
      UserPreferences.getInstance().setMemNum(context, memNum);
      JSONArray subJoinListArray = JsonUtil.getArray(getUserInfo, "subJoinList");

      // The previous defaults are cleared before the scan. If no entry qualifies, no default login
      // or school info remains from an earlier token.
      UserPreferences.getInstance().removeDefaultLoginInfo(context);
      UserPreferences.getInstance().removeDefaultSchoolInfo(context);

      //================ subJoinList 분석 시작 ================================
      if (subJoinListArray != null && subJoinListArray.length() > 0) {
        boolean defaultLoginFlag;
        int subJoinListLength = subJoinListArray.length();
        String appType;
        String appKey;
        String userId;
        for (int i = 0; i < subJoinListLength; i++) {
          JSONObject subJoinObj = JsonUtil.getObjectAt(subJoinListArray, i);

          defaultLoginFlag = JsonUtil.getBoolean(subJoinObj, "defaultLoginFlag");
          appType = JsonUtil.getString(subJoinObj, "appType");
          appKey = JsonUtil.getStringOrDefault(subJoinObj, "appKey", "-1");
          userId = JsonUtil.getString(subJoinObj, "userId");
          // Only entries whose appType equals this exact text are examined; the loop passes over
          // all other entries.
          if (appType.equals("TONG PRO")) {
            if (StringDateUtils.isEmpty(userId) || StringDateUtils.isEmpty(appKey)) {
              // Returns from the whole method, not just this entry. Later entries are not examined
              // and the debug logs do not run, but anything stored from earlier entries stays.
              return;
            }

            //서브 조인 정보 중에서, 기본 로그인 정보 추출
            if (defaultLoginFlag) {
              // Only entries flagged defaultLoginFlag become the default login info.
              UserPreferences.getInstance().setDefaultLoginInfo(context, subJoinObj);
            }

            //======================== tongTypeList 분석시작 ================================

            JSONArray tongTypeListArr = JsonUtil.getArray(subJoinObj, "tongTypeList");
            // params
            // prodKind : 통 상품 종류
            // userType : 유저 타입
            // userType 이 10 보다 크거나 같고, 20보다 작거나 같으면, 학교 관련 유저로 판단함.
            if (StringDateUtils.isEmptyJsonArray(tongTypeListArr)) continue;

            String prodKind;
            int userType;

            int tongTypeListLength = tongTypeListArr.length();

            for (int j = 0; j < tongTypeListLength; j++) {
              JSONObject tongTypeObj = JsonUtil.getObjectAt(tongTypeListArr, j);
              prodKind = JsonUtil.getStringOrDefault(tongTypeObj, "prodKind", "");
              userType = JsonUtil.getIntOrDefault(tongTypeObj, "userType", -1);

              // The userType range is inclusive and prodKind must be PRO. For example, 10, 15 and
              // 20 pass, while 21 fails, and so does a missing userType, which reads as -1.
              if (prodKind.equals("PRO") && userType >= 10 && userType <= 20) {
                boolean tongTypeDefaultFlag = JsonUtil.getBooleanOrDefault(tongTypeObj, "defaultFlag", false);
                // School info is saved only when both the parent entry and this item are flagged
                // as defaults. A default item under a non-default entry is ignored.
                if (defaultLoginFlag && tongTypeDefaultFlag) {
                  UserPreferences.getInstance().setDefaultSchoolInfo(context, tongTypeObj);
                }
              }
            }
          }
        }

        // Reads the stored values back, so the logs show what the preferences now hold after the
        // scan.
        Logger.logLongDebug("MyJwtUtil", "Platform >> getPlatformUserInfo :" + UserPreferences.getInstance().getPlatformUserInfo(context));
        Logger.logLongDebug("MyJwtUtil", "Platform >> DefaultLoginInfo :" + UserPreferences.getInstance().getDefaultLoginInfo(context));
        Logger.logLongDebug("MyJwtUtil", "Platform >> DefaultSchoolInfo :" + UserPreferences.getInstance().getDefaultSchoolInfo(context));


      }

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

  }
}

/*
 * Builds JSON POST requests and sends them through a Retrofit ApiService, which the constructor
 * creates once for the login API base URL. A caller sets a path with setApiPath, adds fields with
 * addParam, and then calls one of the send methods. Each send turns the shared params object into
 * a JSON body, enqueues the call asynchronously with the given callback, and then calls
 * initSession. initSession replaces params with a fresh object that holds only appType and
 * deviceType, and it reloads both tokens from the stored login info. apiPath is never reset, so it
 * carries over to the next send unless the caller changes it.
 */
package com.dranonia.tongpro.http;

import android.content.Context;

import com.dranonia.tongpro.api.request.ApiClientFactory;
import com.dranonia.tongpro.api.request.ApiService;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONObject;

public class PlatformHttpClient {

  /**
   * Holds the most recently enqueued call; every send overwrites it.
   */
  private Call call;
  private Context context;

  //=============================== API 요청 관련 Parameter =============================================================
  private String baseUrl = ApiConstants.loginApiUrl;
  private String accessToken;
  private String refreshToken;
  private String apiPath = "";
  /**
   * Request body fields for the next send. They are rebuilt after every send, so fields added for
   * one request do not reach the next one.
   */
  private JSONObject params;


  //=============================== API 요청 관련 객체 =============================================================
  private ApiClientFactory<ApiService> serviceFactory;
  private ApiService apiService;


  public PlatformHttpClient(Context context) {
    this.context = context;
    this.baseUrl = ApiConstants.loginApiUrl;
    serviceFactory = new ApiClientFactory<>();
    apiService = serviceFactory.createService(context, baseUrl, ApiService.class);
    // Loads the tokens and default fields before any caller can add fields of its own.
    initSession();

  }

  private void logRequest(String className, String accessToken, JSONObject body) {
    Logger.logInfo("PlatformHttpClient START >> =====================================================================================================");
    Logger.logInfo("PlatformHttpClient -> " + className + " 호출 ");
    Logger.logInfo("PlatformHttpClient -> baseURL = " + baseUrl);
    Logger.logInfo("PlatformHttpClient -> apiPath = " + apiPath);
    if (!StringDateUtils.isEmpty(accessToken)) {
      // 토큰 값은 로그에 남기지 않는다
      Logger.logInfo("PlatformHttpClient -> header(accessToken, refreshToken) = ****");
    }
    if (!StringDateUtils.isEmptyJsonObject(body)) {
      Logger.logInfo("PlatformHttpClient -> body = " + body);
    }
    Logger.logInfo("PlatformHttpClient END >> =========================================================================================================");
  }

  private void initSession() {
    this.params = new JSONObject();
    // Token info is read again at every session reset, so a token saved after construction is used
    // from the next send onward.
    this.accessToken = JsonUtil.getString(UserPreferences.getInstance().getLoginTokenInfo(context), "accessToken");
    this.refreshToken = JsonUtil.getString(UserPreferences.getInstance().getLoginTokenInfo(context), "refreshToken");
    addDefaultParams();
  }

  private void addDefaultParams() {
    addParam("appType", "TONG_PRO");
    addParam("deviceType", "AND");
  }

  public void addParam(String key, Object value) {
    // Every value is stored in its String.valueOf form. For example, addParam("count", 3) sends
    // "3", and a null value sends the text "null".
    JsonUtil.putValue(params, key, String.valueOf(value));
  }

  public void sendBody(Callback callback) {
    logRequest("executeBody", "", params);
    // The body text is taken from params before initSession replaces it, so it holds the fields as
    // they were when the send was called.
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString());
    call = apiService.postBody(apiPath, body);
    call.enqueue(callback);
    // Runs after enqueue, which already holds the built body, so resetting params here does not
    // change the request in flight.
    initSession();
  }

  /**
   * Sends params without token headers and ignores both the response and any failure.
   */
  public void sendBodyIgnoringResult() {
    sendBody(new Callback() {
      @Override
      public void onFailure(Call call, Throwable t) {

      }

      @Override
      public void onResponse(Call call, Response response) {

      }
    });
  }

  /**
   * Puts the given accessToken in the header together with the stored refreshToken. The body still
   * carries the current params, although the log shows an empty object.
   */
  public void checkAccessToken(String accessToken, Callback callback) {
    logRequest("executeCheckAccessToken", accessToken, new JSONObject());
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString());
    call = apiService.postWithTokens(apiPath, accessToken, refreshToken, body);
    call.enqueue(callback);
    initSession();
  }

  public void sendWithAccessToken(Callback callback) {
    logRequest("executeHeaderBody", accessToken, params);
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString());
    // Uses the access and refresh tokens that were loaded at the last session reset.
    call = apiService.postWithTokens(apiPath, accessToken, refreshToken, body);
    call.enqueue(callback);
    initSession();
  }

  /**
   * Same as sendWithAccessToken, but both outcomes are ignored.
   */
  public void sendWithAccessTokenIgnoringResult() {
    sendWithAccessToken(new Callback() {
      @Override
      public void onFailure(Call call, Throwable t) {

      }

      @Override
      public void onResponse(Call call, Response response) {

      }
    });
  }

  public void setApiPath(String apiPath) {
    this.apiPath = apiPath;
  }

}

/*
 * Handles API call outcomes: the JSON result on success, or the HTTP code and JSON error on
 * failure, each with the API path.
 */
package com.dranonia.tongpro;

import org.json.JSONObject;

/**
 * API 호출시 응답(Response)값 핸들러
 *
 */

public interface ApiResponseListener{

    void onSuccess(JSONObject result, String apiPath);

    void onError(int httpReturnCode, String apiPath, JSONObject error);
}

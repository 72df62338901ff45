/*
 * Declares the Retrofit endpoints, each relative to the base URL given to ApiClientFactory and
 * returning a Call for the caller to enqueue.
 */
package com.dranonia.tongpro.api.request;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.Map;

import com.google.gson.JsonObject;
import retrofit2.Call;

public interface ApiService {

	/**
	 * The path value is URL-encoded here, so a "/" in it becomes %2F, while the other methods
	 * insert the path unencoded.
	 */
	@POST("liteApp/{path}")
	@Multipart
	Call<ResponseBody> postMultipart(@Path(value = "path") String path, @PartMap Map<String, RequestBody> formParams);

	@POST("{path}")
	@FormUrlEncoded
	Call<JsonObject> postForm(@Path(encoded = true, value = "path") String path, @FieldMap Map<String, String> formParams);

	@POST("{path}")
	Call<JsonObject> postBody(@Path(encoded = true, value = "path") String path, @Body RequestBody fromRequestBody);

	@POST("{path}")
	Call<JsonObject> postWithTokens(@Path(encoded = true, value = "path") String path, @Header("accessToken") String accessToken,
			@Header("refreshToken") String refreshToken, @Body RequestBody formRequestBody);

	/**
	 * Each file name becomes its own dfilename query parameter.
	 */
	@GET("proc/t3file_batch_delete.asp")
	Call<JsonObject> batchDeleteFiles(@Query("dfilename") String... fileNameList);

}

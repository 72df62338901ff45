/*
 * Subclasses of this base Callback get returnCode and returnMessage parsed from the JSON body of a
 * 2xx reply, or -99 for a non-2xx status. The client's progress dialog is closed through
 * updateProgress when the counters allow, or at once through hideProgress on an error status.
 */
package com.dranonia.tongpro.api.request;

import android.content.Context;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.util.AlertDialogManager;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps the two library callback methods: onFailure() handles transport failure and onResponse() handles an HTTP
 * response. Both report to the abstract onError/onResult and update the shared progress counters.
 */
public abstract class ResponseCallback implements Callback {

	private Context context;
	private HttpRequestClient client;

	/**
	 * The context shows dialogs and toasts; the client may be null, in which case no progress
	 * updates happen.
	 */
	public ResponseCallback(final Context context, final HttpRequestClient client) {
		this.context = context;
		this.client = client;
	}

	@Override
	public void onFailure(final Call call, final Throwable throwable) {
		Logger.logInfo("MyHttpClient(onFailure) ===============================================================================================================================================");
		try {
			// Failures are always counted, unlike successes in onResponse(), which are counted only while a
			// progress dialog is open; dismissIfAllResponded compares the two counters.
			TongProApplication.networkCallCount++;
			if (client != null) {
				client.updateProgress(TongProApplication.networkDialogStatus, TongProApplication.networkCallCount);
			}
			Logger.logError("MyHttpClient -> #### 서버통신 실패 ####");
			Logger.logError("MyHttpClient -> #### Throwable1 ####" + throwable.getMessage());
			Logger.logError("MyHttpClient -> #### Throwable2 ####" + throwable.getStackTrace());
			Logger.logError("MyHttpClient -> #### Throwable3 ####" + throwable.getCause());
			Logger.logError("MyHttpClient -> #### Throwable3 ####" + throwable.toString());
			String errorMessage = throwable.getMessage();
			// Failures whose message contains "Canceled" or "Socket closed", as after
			// call.cancel(), skip the dialog but still reach onError; a null message makes
			// contains() throw, so the catch shows a toast and onError is not called.
			if (!(errorMessage.contains("Canceled")) && !(errorMessage.contains("Socket closed"))) {
				AlertDialogManager.getInstance().showNetworkError(context);
			}
			onError(call, throwable.getMessage());
			throwable.printStackTrace();
			if (throwable != null) {
				throwable.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AlertUtil.showShortToast(context, context.getString(R.string.network_error_msg2));
		}
		Logger.logInfo("MyHttpClient ==========================================================================================================================================================");
	}

	@Override
	public void onResponse(final Call call, final Response response) {
		if (TongProApplication.networkDialogStatus > 0) {
			TongProApplication.networkCallCount++;
		}
		Logger.logInfo("MyHttpClient(onResponse) ===============================================================================================================================================");
		// isSuccessful() is read before the null check below, so a null response throws before that check is
		// reached.
		boolean flag = response.isSuccessful();
		try {
			if (flag) {
				if (response == null) {
					if (client != null) {
						client.hideProgress();
					}
					AlertUtil.showLongToast(context, context.getString(R.string.network_error_msg2));
					return;
				} else {
					if (client != null) {
						// The counters are checked before parsing, so the dialog may close before
						// onResult runs.
						client.updateProgress(TongProApplication.networkDialogStatus, TongProApplication.networkCallCount);
					}
					Logger.logInfo("MyHttpClient -> #### 서버통신 성공 ####");
					Logger.logInfo("MyHttpClient -> #### responseheaders ####\n" + response.headers());
					Logger.logInfo("MyHttpClient -> #### responseBody  ####\n" + response.body());
					int returnCode = -1;
					String returnMessage = "";
					// For the JsonObject calls, toString() renders the Gson tree as JSON text,
					// which is parsed again into org.json; a missing returnCode gives -1 and a
					// missing returnMessage gives "".
					JSONObject responseJson = JsonUtil.parseObject(response.body().toString());
					returnCode = JsonUtil.getIntOrDefault(responseJson, "returnCode", -1);
					returnMessage = JsonUtil.getStringOrDefault(responseJson, "returnMessage", "");
					onResult(call, returnCode, returnMessage, responseJson, response);
				}
			} else {
				// A non-2xx status closes the dialog at once, shows a toast and still calls
				// onResult with -99, an empty message and an empty JSONObject, passing the raw
				// Response for its code.
				if (client != null) {
					client.hideProgress();
				}
				Logger.logInfo("MyHttpClient -> #### 서버통신 실패 ####");
				if (response != null) {
					Logger.logError("MyHttpClient -> #### errorCode : " + response.code());
					Logger.logError("MyHttpClient -> #### errormessage : " + response.message());
					Logger.logError("MyHttpClient -> #### errorHeader : " + response.headers());
					Logger.logError("MyHttpClient -> #### errorHeader : " + response.headers().toMultimap());
					// string() reads the error body; if it throws, the catch below runs and the
					// toast and onResult are skipped.
					Logger.logError("MyHttpClient -> #### errorBody : " + response.errorBody().string());
				}
				AlertUtil.showLongToast(context, context.getString(R.string.network_error_msg2));
				onResult(call, -99, "", new JSONObject(), response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.logInfo("MyHttpClient ==========================================================================================================================================================");
	}

	/**
	 * Receives the throwable's message for a transport failure; it is also reached after a cancel.
	 */
	protected abstract void onError(Call call, String errorMessage);

	/**
	 * Called for both 2xx and error statuses; returnCode -99 marks the error case.
	 */
	protected abstract void onResult(Call call, int returnCode, String returnMessage, JSONObject responseJson, Response response);

}

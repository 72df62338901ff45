/*
 * Holds one process-wide client that gathers parameters for one API call at a time and sends them
 * through ApiService, while also driving a shared network progress dialog. Calls go in this order:
 * setCommand, which rebuilds the maps and log text, then addParameter for each value, an optional
 * setApiPath, then enqueue or enqueueForm with a Callback. Each value is stored both as a form
 * field and as a multipart text part, and enqueue picks one set by path. Since the instance is
 * shared, setCommand discards parameters not yet enqueued.
 */
package com.dranonia.tongpro.api.request;

import android.content.Context;
import android.content.DialogInterface;

import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequestClient {

	/**
	 * The latest sent call, cancelled by the dialog's cancel listener or by the next enqueue.
	 */
	private Call call;

	private TongProApplication app;

	private TongProApplication.LoadingDialog progressDialog;

	private Context context;

	private static HttpRequestClient instance;

	/**
	 * Read once per instance, so the singleton keeps the base URL as it was when the singleton was
	 * created.
	 */
	private String baseUrl = ApiConstants.pfAppBaseUrl + "/";

	private String apiPath = "/api_pro/api.asp";

	private Map<String, String> params;

	private Map<String, RequestBody> multipartParams;

	private StringBuffer log;

	private ApiClientFactory<ApiService> clientFactory;

	private ApiService service;

	public HttpRequestClient(Context context) {
		this.context = context;
		clientFactory = new ApiClientFactory<ApiService>();
		Logger.logError("--> MyHttpClient URL(ConnectUrlIndex: " + UserPreferences.getInstance().getConnectUrlIndex(context) + ")\n=>" + baseUrl);
		service = clientFactory.createService(this.context, baseUrl, ApiService.class);
	}

	/**
	 * The first Context passed creates the instance; later ones are ignored here, though
	 * showProgressDialog replaces the stored one.
	 */
	public static HttpRequestClient getInstance(Context context) {
		if (instance == null) {
			instance = new HttpRequestClient(context);
		}
		return instance;
	}

	public static RequestBody toTextBody(String value) {
		return RequestBody.create(MediaType.parse("multipart/form-data"), value);
	}

	/**
	 * Only the form map gets the fixed app fields; the multipart map starts empty and, being a
	 * HashMap, keeps no part order.
	 */
	private void resetParams() {
		this.log = new StringBuffer();
		this.params = new LinkedHashMap<String, String>();
		params.put("u_appTypeID", "1");
		params.put("u_appVersion", MiscUtils.getVersionNameSafe(context));
		params.put("cd_prodAppTypeID", "PT");
		multipartParams = new HashMap<String, RequestBody>();
	}

	public void setCommand(String cmd) {
		resetParams();
		params.put("cmd", cmd);
		// Map.Entry.toString gives "key=value", so the log reads like
		// URL?u_appTypeID=1&...&cmd=x&.
		log.append(ApiConstants.pfAppBaseUrl + apiPath + "?");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			log.append(entry + "&");
		}
	}

	/**
	 * Strings, string builders and boxed numbers and booleans are stored as String.valueOf text,
	 * for example 3.5 as "3.5"; null is stored as ""; any other type, such as a Character, is only
	 * logged.
	 */
	public void addParameter(String key, Object value) {
		String valueTypeString = "";
		if (value instanceof String || value instanceof StringBuffer || value instanceof StringBuilder) {
			valueTypeString = "(String)";
			params.put(key, String.valueOf(value));
			multipartParams.put(key, HttpRequestClient.toTextBody(String.valueOf(value)));
		} else if (value instanceof Integer) {
			valueTypeString = "(Integer)";
			params.put(key, String.valueOf(value));
			multipartParams.put(key, HttpRequestClient.toTextBody(String.valueOf(value)));
		} else if (value instanceof Boolean) {
			valueTypeString = "(Boolean)";
			params.put(key, String.valueOf(value));
			multipartParams.put(key, HttpRequestClient.toTextBody(String.valueOf(value)));
		} else if (value instanceof Double) {
			valueTypeString = "(Double)";
			params.put(key, String.valueOf(value));
			multipartParams.put(key, HttpRequestClient.toTextBody(String.valueOf(value)));
		} else if (value instanceof Long) {
			valueTypeString = "(Long)";
			params.put(key, String.valueOf(value));
			multipartParams.put(key, HttpRequestClient.toTextBody(String.valueOf(value)));
		} else if (value instanceof Float) {
			valueTypeString = "(Float)";
			params.put(key, String.valueOf(value));
			multipartParams.put(key, HttpRequestClient.toTextBody(String.valueOf(value)));
		} else if (value instanceof File) {
			// files are only logged, not added to the request
			valueTypeString = "(File)";
		} else if (value == null) {
			valueTypeString = "(NULL)";
			value = "";
			params.put(key, "");
			multipartParams.put(key, HttpRequestClient.toTextBody(""));
		}
		Logger.logDebug("addParameter(" + key + ", " + value + "(" + valueTypeString + "))");
		// Every key, sent or not, is appended to the log with a trailing "&" that enqueue strips.
		log.append(key + "=" + value + "&");
	}

	public void showProgress(Context context) {
		showProgressDialog(context, true);
	}

	/**
	 * Each call raises networkDialogStatus by one and replaces the stored context used by the
	 * cancel toast.
	 */
	public void showProgressDialog(Context context, boolean cancelable) {
		TongProApplication.networkDialogStatus++;
		this.context = context;
		app = (TongProApplication)context.getApplicationContext();
		progressDialog = app.showNetworkDialog(this.context, cancelable);
		if (progressDialog != null) {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					app.dismissNetworkDialog();
					// Cancelling the dialog cancels the current call only once it has been
					// executed.
					if (call != null && call.isExecuted()) {
						call.cancel();
						AlertUtil.showLongToast(HttpRequestClient.this.context, "사용자에 의해 요청이 취소되었습니다.");
					}
				}
			});
		}
	}

	public void hideProgress() {
		if (app != null) {
			app.dismissNetworkDialog();
		}
	}

	/**
	 * Leaves the dismiss decision to the application, which receives both counters.
	 */
	public void updateProgress(int networkDialogStatus, int networkCallCount) {
		if (app != null) {
			app.dismissIfAllResponded(networkDialogStatus, networkCallCount);
		}
	}

	/**
	 * Always posts form fields, whatever setApiPath set; setCommand must have run, since the log
	 * it creates is read here and its last character removed.
	 */
	public void enqueueForm(Callback callback) {
		Logger.logInfo("MyHttpClient ==========================================================================================================================================================");
		String logText = log.toString();
		Logger.logInfo("MyHttpClient -> " + logText.substring(0, logText.length() - 1));
		Logger.logInfo("MyHttpClient ==========================================================================================================================================================");
		Logger.getInstance().appendToBuffer("<'br'>[START] -> " + logText.substring(0, logText.length() - 1) + "<'br'>" + "==================================" + "<'br'>");
		call = service.postForm(apiPath, params);
		call.enqueue(callback);
	}

	public void enqueue(Callback callback) {
		if (call != null) {
			if (call.isExecuted()) {
				// A sent earlier call is cancelled first, and a positive dialog counter is reset
				// to 1.
				call.cancel();
				if (TongProApplication.networkDialogStatus > 0) {
					TongProApplication.networkDialogStatus = 1;
				}
			}
		}
		// the default API path posts form fields, any other path posts multipart parts
		call = apiPath.equals("/api_pro/api.asp") ? service.postForm(apiPath, params) : service.postMultipart(apiPath, multipartParams);
		Logger.logInfo("MyHttpClient ==========================================================================================================================================================");
		String logText = log.toString();
		Logger.logInfo("MyHttpClient -> " + logText.substring(0, logText.length() - 1));
		Logger.logInfo("MyHttpClient ==========================================================================================================================================================");
		Logger.getInstance().appendToBuffer("<'br'>[START] -> " + logText.substring(0, logText.length() - 1) + "<'br'>" + "==================================" + "<'br'>");
		call.enqueue(callback);
	}

	/**
	 * Null or empty restores the default path, which makes enqueue post form fields; setCommand
	 * does not reset it, so a custom path stays for later calls on the singleton.
	 */
	public void setApiPath(String apiPath) {
		this.apiPath = StringDateUtils.isEmpty(apiPath) ? "/api_pro/api.asp" : apiPath;
	}

}

/*
 * Sends text fields and files to one fixed upload URL as a single multipart/form-data POST on an
 * AsyncTask background thread, then hands the parsed JSON reply to an ApiResponseListener on the
 * UI thread. Values and the callback are set before execute(). doInBackground runs upload(), which
 * writes each text part through writeField, each file part through writeFile, then the closing
 * boundary, and stores the reply text in the response field. Only an HTTP 200 reply with a
 * non-empty body is parsed.
 */
package com.dranonia.tongpro.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranonia.tongpro.ApiResponseListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.AlertDialogManager;
import com.dranonia.tongpro.util.FileOpener;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.StringDateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class MultiPartUploader extends AsyncTask<String, Integer, JSONObject> {

	private Context context;
	private String logTag = "멀티파트 테스트";
	private ApiResponseListener callback;
	private boolean hasFile;
	/**
	 * Caps both the reply bytes kept by readResponse and each read from a file in writeFile at 5
	 * MB.
	 */
	private int chunkSize = 5 * 1024 * 1024;
	/**
	 * Must match the boundary in the Content-Type header; each part starts with "--" plus this
	 * value, and the body ends with it wrapped in "--" on both sides.
	 */
	static String boundary = "****t*o*n*g*l*i*t*e****";
	static String lineEnd = "\r\n";
	static String hyphens = "--";
	private URL url;
	private HttpURLConnection connection;
	private DataOutputStream outputStream = null;
	private LinkedHashMap<String, String> formFields;
	static String uploadUrl = ApiConstants.fileUrl + "/proc/t3file_upload.asp";
	/**
	 * Insertion-ordered, so parts go out in the order they were added; adding a key again replaces
	 * its value but keeps its first position.
	 */
	private LinkedHashMap<String, File> fileFields;
	private StringBuffer resultLog;
	/**
	 * Stays 0 when an exception stops upload() before the status is read, which makes
	 * doInBackground return null.
	 */
	private int responseCode = 0;
	private StringBuilder requestLog = null;
	private boolean cancelled = false;
	private String response;

	public MultiPartUploader(Context context) {
		this.context = context;
		this.hasFile = false;
		this.resultLog = new StringBuffer();
		this.formFields = new LinkedHashMap<String, String>();
		this.fileFields = new LinkedHashMap<String, File>();
		this.requestLog = new StringBuilder();
		this.requestLog.append(uploadUrl);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// The execute() arguments are ignored; all input comes from the values added before
		// execute().
		int responseCode = upload();
		JSONObject responseJson = null;
		if (responseCode == 200) {
			if (!StringDateUtils.isEmpty(response)) {
				responseJson = JsonUtil.parseObject(response);
			}
		}
		return responseJson;
	}

	@Override
	protected void onPostExecute(JSONObject responseJson) {
		super.onPostExecute(responseJson);
		if (cancelled) {
			Logger.logLongDebug("HttpURLConnection", "***********CANCEL REQUEST***********");
			return;
		}
		// Every parsed reply, whatever its code, goes to onError with returnCode (-1 when absent)
		// and returnMessage ("" when absent).
		if (responseJson != null) {
			if (callback != null) {
				int returnCode = JsonUtil.getIntOrDefault(responseJson, "returnCode", -1);
				String returnMessage = JsonUtil.getStringOrDefault(responseJson, "returnMessage", "");
				callback.onError(returnCode, returnMessage, responseJson);
			}
		} else {
			AlertDialogManager.getInstance().showNetworkError(context);
			// A null result shows the network error dialog first and then calls onSuccess with the
			// network failure text.
			if (callback != null) {
				callback.onSuccess(responseJson, context.getResources().getString(R.string.network_connect_fail));
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Returns the reply body as text, or "" when the body is empty or reading throws;
	 * HttpURLConnection throws from getInputStream for error statuses, so a 4xx or 5xx reply
	 * yields "".
	 */
	private String readResponse(HttpURLConnection con) {
		String response = "";
		try {
			if (con.getInputStream() != null) {
				// The gzip reply asked for by Accept-Encoding is unpacked here, as setting that
				// header turns off the connection's own decompression.
				DataInputStream input = new DataInputStream("gzip".equalsIgnoreCase(con.getContentEncoding()) ? new GZIPInputStream(con.getInputStream()) : con.getInputStream());
				// Reads until the reply ends, keeping at most chunkSize (5 MB) bytes of it.
				byte[] buff = new byte[chunkSize];
				int read = 0, n;
				while (read < chunkSize && (n = input.read(buff, read, chunkSize - read)) > 0) read += n;
				input.close();
				con.getResponseCode();
				if (read > 0) {
					response = new String(buff, 0, read);
				}
			}
		} catch (Exception e) {
			Log.e(logTag, "getResponse :  " + e);
		}
		return response;
	}

	public void setCallback(ApiResponseListener callback) {
		this.callback = callback;
	}

	/**
	 * Sent as an ordinary text field named file_type; a later addParameter with that key
	 * overwrites it.
	 */
	public void setFileType(String filetype) {
		this.formFields.put("file_type", filetype);
		Logger.logLongDebug("HttpURLConnection", "addParameter" + " => " + "file_type" + " : " + filetype);
	}

	/**
	 * File values become file parts and set hasFile; any other value, null included, is sent as
	 * String.valueOf(value), so null goes out as the text "null".
	 */
	public void addParameter(String key, Object value) {
		if (value instanceof File) {
			this.fileFields.put(key, (File)value);
			this.hasFile = true;
		} else {
			String strValue = String.valueOf(value);
			this.formFields.put(key, strValue);
		}
		Logger.logLongDebug("HttpURLConnection", "addParameter" + " => " + key + " : " + value);
	}

	public int upload() {
		try {
			url = new URL(uploadUrl);
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(6000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// Headers and method have to be set before connect(), after which HttpURLConnection
			// rejects them.
			connection.connect();
			outputStream = new DataOutputStream(connection.getOutputStream());
			int i = 0;
			for (String key : formFields.keySet()) {
				key = new String(key);
				String value = new String(formFields.get(key));
				// UTF-8 bytes are re-read as ISO-8859-1 so that writeBytes, which keeps only the
				// low byte of each char, emits the original UTF-8 bytes: "é" becomes chars U+00C3
				// U+00A9 and goes out as 0xC3 0xA9.
				writeField(new String(key.getBytes("UTF-8"), "ISO-8859-1"), new String(value.getBytes("UTF-8"), "ISO-8859-1"));
				this.requestLog.append(i > 0 ? "&" + key + "=" + value : "?" + key + "=" + value);
				i++;
			}
			if (hasFile) {
				for (String key : fileFields.keySet()) {
					File f = fileFields.get(key);
					// Same UTF-8 to ISO-8859-1 step as the text fields, so the filename header
					// carries UTF-8 bytes.
					String filename = new String(f.getName().getBytes("UTF-8"), "ISO-8859-1");
					String filetype = FileOpener.getMimeType(filename);
					// One stream per file; writeFile catches its own exceptions, so the close
					// below is reached after a failed write.
					FileInputStream inputStream = new FileInputStream(f);
					writeFile(key, filename, filetype, inputStream);
					inputStream.close();
					this.requestLog.append("&" + new String(key) + "=" + filename);
				}
			}
			// A cancelled upload disconnects without the closing boundary and returns the status
			// read so far, 0 on a fresh instance.
			if (cancelled) {
				connection.disconnect();
				return responseCode;
			}
			// The closing delimiter "--boundary--" marks the end of the last part; closing the
			// stream then finishes the request body before the reply is read.
			outputStream.writeBytes(hyphens + boundary + hyphens + lineEnd);
			outputStream.flush();
			outputStream.close();
			outputStream = null;
			Logger.getInstance().appendToBuffer("<'br'>[START] -> " + requestLog.toString() + "<'br'>" + "==================================" + "<'br'>");
			Logger.logLongDebug("HttpURLConnection", "Request URL LOG => " + requestLog.toString());
			Logger.logLongDebug("HttpURLConnection", "Request URL => " + connection.getURL());
			Logger.logLongDebug("HttpURLConnection", "Request URL => " + connection.getRequestMethod());
			Logger.logLongDebug("HttpURLConnection", "Request URL => " + connection.getHeaderFields());
			Logger.logLongDebug("HttpURLConnection", "***********전송완료***********");
			// 서버로부터 전송받기
			response = readResponse(connection);
			responseCode = connection.getResponseCode();
			Logger.logLongDebug("HttpURLConnection", "response Code = " + responseCode);
			Logger.logLongDebug("HttpURLConnection", "Response Message => " + connection.getResponseMessage());
			Logger.logLongDebug("HttpURLConnection", "response = " + response);
			resultLog.append("\n***********전송완료***********\n");
			resultLog.append("\nresponseCode = " + responseCode + "\n");
			resultLog.append("\n" + response + "\n");
			StringBuilder responseDebugInfo = new StringBuilder();
			responseDebugInfo.append(connection.getResponseCode() + " " + connection.getResponseMessage() + "\n");
			Map<String, List<String>> map = connection.getHeaderFields();
			for (String strkey : map.keySet()) {
				responseDebugInfo.append(strkey);
				List<String> list = map.get(strkey);
				for (int idx = 0; idx < list.size(); idx++) {
					responseDebugInfo.append(":" + list.get(idx));
				}
				responseDebugInfo.append("\n");
			}
			Logger.logLongDebug("HttpURLConnection", responseDebugInfo.toString());
		} catch (MalformedURLException e) {
			Log.e(logTag, "error: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e(logTag, "error: " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(logTag, "error: " + e.getMessage(), e);
		} catch (Throwable e) {
		} finally {
			connection.disconnect();
		}
		return responseCode;
	}

	/**
	 * Writes one file part: boundary line, Content-Disposition and Content-Type headers, blank
	 * line, file bytes, CRLF. Each read asks for min(available(), 5 MB): a 12 MB file goes as 5, 5
	 * and 2 MB, and the loop stops when available() is 0, as a zero-length read returns 0.
	 */
	private void writeFile(String name, String fileName, String fileType, FileInputStream inputStream) {
		try {
			outputStream.writeBytes(hyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\";filename=\"" + fileName + "\"" + lineEnd);
			outputStream.writeBytes("Content-Type: " + fileType + lineEnd);
			outputStream.writeBytes(lineEnd);
			// For an empty file this is 0, so the part has no data bytes.
			int bufferSize = Math.min(inputStream.available(), chunkSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = inputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				// A cancel between chunks drops the connection and leaves the part unfinished.
				if (cancelled) {
					connection.disconnect();
					break;
				}
				outputStream.write(buffer, 0, bufferSize);
				bufferSize = Math.min(inputStream.available(), chunkSize);
				bytesRead = inputStream.read(buffer, 0, bufferSize);
			}
			outputStream.writeBytes(lineEnd);
		} catch (Exception e) {
			Log.e(logTag, "MultiPartUploader.writeFormField: got: " + e.getMessage());
		}
	}

	/**
	 * Writes one text part with no Content-Type header; name and value arrive already in the
	 * byte-per-char form that writeBytes needs.
	 */
	private void writeField(String name, String value) {
		try {
			// Once cancelled, every later field write disconnects and returns without writing.
			if (cancelled) {
				connection.disconnect();
				return;
			}
			outputStream.writeBytes(hyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(value);
			outputStream.writeBytes(lineEnd);
		} catch (Exception e) {
			Log.e(logTag, "MultiPartUploader.writeFormField: " + e.getMessage());
		}
	}

}

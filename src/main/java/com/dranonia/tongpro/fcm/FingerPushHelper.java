/*
 * Wraps the push SDK's asynchronous calls for device registration, identity registration, push
 * enabling and device-info lookup, each answering through an ObjectListener. registerDevice passes
 * a MainThreadListener that carries this helper, the context and the identity. Depending on the
 * result code, the tasks that listener posts call back into enablePush, registerIdentity and
 * fetchDeviceInfo. Both outcomes of registerIdentity end in storeRegistration, which saves the
 * current token and app version code and then calls TongProApplication.sendDeviceInfo. The helper
 * keeps no instance state, so one instance can serve every call.
 */
package com.dranonia.tongpro.fcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.UserPreferences;
import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.fingerpush.android.dataset.DeviceInfo;

import org.json.JSONObject;

public class FingerPushHelper {

	/**
	 * Class Logging Tag
	 */
	private static final String TAG = "FingerPushApi(FINGER_GCM)";


	public FingerPushHelper() {
	}


	/**
	 * Reads the installed package's versionCode; a NameNotFoundException is rethrown unchecked, so
	 * it propagates out of storeRegistration.
	 */
	private static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}	


	/**
	 * Requests the device record from the push server; both outcomes are only logged and nothing
	 * is stored.
	 */
	public void fetchDeviceInfo(final Context context) {
		FingerPushManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {

			@Override
			public void onComplete(String code, String message, JSONObject data) {

				// Read from the SDK's local state, not from the response, and logged beside the
				// response's app key.
				String idx = FingerPushManager.getDeviceIdx(context);

				String appKey = data.optString(DeviceInfo.APPKEY);
				String deviceType = data.optString(DeviceInfo.DEVICE_TYPE);
				String activity = data.optString(DeviceInfo.ACTIVITY);
				String adActivity = data.optString(DeviceInfo.AD_ACTIVITY);
				String identity = data.optString(DeviceInfo.IDENTITY);
				String timeZone = data.optString(DeviceInfo.TIMEZONE);
				String country = data.optString(DeviceInfo.COUNTRY);
				String verCode = data.optString(DeviceInfo.VERCODE);
				String verName = data.optString(DeviceInfo.VERNAME);
				String osVer = data.optString(DeviceInfo.OSVER);

				Logger.logLongDebug(TAG, "getDeviceInfo -> onComplete : code : "+code+
						"\nmessage : "+message+
						"\nObjectData : "+data);

				Logger.logLongDebug(TAG, "getDeviceInfo -> onComplete : deviceIDX : "+idx+
						"\nappkey : "+appKey);
			}

			@Override
			public void onError(String code, String message) {

				Logger.logErrorDetail(TAG, "getDeviceInfo -> onError : s : " + code+
						"\ns1 : " + message);
			}
		});

	}

	/**
	 * The result does not arrive here; it is reposted to the main thread and handled by
	 * SetDeviceSuccessTask or SetDeviceErrorTask, which may then call registerIdentity with this
	 * identity.
	 */
	public void registerDevice(final Context context, final String identity) {
		FingerPushManager.getInstance(context).setDevice(
				new MainThreadListener(this, context, identity));
	}

	/*
	 * 푸시 서버에 고객 id 를 identity 로 등록하는 함수
	 */
	public void registerIdentity(final Context context, final String identity) {

		// The server sees the identity with a fixed prefix, e.g. identity "123" is registered as
		// "T_123".
		String prefixIdentity = "T_"+identity;//고핑거 푸시용
		FingerPushManager.getInstance(context).setIdentity(prefixIdentity, new NetworkUtility.ObjectListener() {
			@Override
			public void onError(String code, String message) {

				Logger.logLongDebug(TAG, "setIdentity -> onError : code : " + code + ", message : " + message);
				// The token is stored and device info sent on failure as well as on success, so
				// preferences always get the current token once this call returns.
				storeRegistration(context, FingerPushManager.getToken(context));
			}

			@Override
			public void onComplete(String code, String message, JSONObject data) {

				Logger.logLongDebug(TAG, "setIdentity -> onComplete : code : " + code + ", message : " + message);
				Logger.logLongDebug(TAG, "PUSH KEY 업데이트 정보");
				Logger.logLongDebug(TAG, "prefixIdentity : "+prefixIdentity);
				Logger.logLongDebug(TAG, "u_registrationKey : " +FingerPushManager.getToken(context));
				storeRegistration(context, FingerPushManager.getToken(context));
			}
		});
	}




	/*
	 * 푸시 수신을 활성/비활성화 하는 함수
	 */
	public void enablePush(final Context context, boolean isStatus){
		// Both outcomes are only logged; the error branch's log text also reads onComplete.
		FingerPushManager.getInstance(context).setPushEnable(isStatus, new NetworkUtility.ObjectListener() {

			@Override
			public void onError(String code, String message) {

				Logger.logLongDebug(TAG, "setPushEnable -> onComplete : code : " + code + ", message : " + message );
			}

			@Override
			public void onComplete(String code, String message, JSONObject data) {

				Logger.logLongDebug(TAG, "setPushEnable -> onComplete : code : " + code + ", message : " + message + ", jsonObject : " + data);
			}
		});
	}

	/**
	 * Stores the registration key and app versionCode in the
	 * application's shared preferences, then sends the device info.
	 */
	protected void storeRegistration(final Context context,
			String registrationKey) {
		// Computed before anything is saved, so if the version lookup throws, neither preference
		// is written and sendDeviceInfo is not called.
		final int appVersion = getVersionCode(context);

		// Save registration key and app version
		UserPreferences.getInstance().setRegistKey(context, registrationKey);
		UserPreferences.getInstance().setAppVersion(context, appVersion);
		
		// Called only after both the key and the version have been saved.
		TongProApplication.sendDeviceInfo(context);
	}
	
}

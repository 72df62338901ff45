package com.dranonia.tongpro.fcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.atv.AtvIntro;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.fingerpush.android.FingerPushFcmListener;
import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;

import com.dranonia.tongpro.http.PlatformHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Receives push messages, turns them into an intent for GCMActivity and posts a notification, but
 * only when the user is logged in with auto-login on.
 */
public class FingerIntentService extends FingerPushFcmListener {

    /**
     * Reset to 1 for every message; it changes only when the push asks for notifications not to
     * overwrite each other.
     */
    private int notificationId = 1;
    private int requestCode = 1;
    private boolean notifyEnabled = true;
    private Context appContext = null;
    private FingerPushManager pushManager;
    private Intent lastIntent = null;
    private NotificationCompat.Builder builder;
    private PendingIntent contentIntent = null;
    private String lastMessage = "";
    private String lastImageUrl = "";
    private int newViewCount = 0;

    @SuppressLint("WrongConstant")
    private void showNotification(Context context, NotificationCompat.Builder mBuilder, Intent intent) {
        // Login is checked again here because the notification is posted after an image download
        // and can arrive after the session has ended.
        boolean isAutoLogin = UserPreferences.getInstance().isAutoLogin(getApplicationContext());
        boolean isLogin = UserPreferences.getInstance().isLogin(getApplicationContext());
        String userNumber = UserPreferences.getInstance().getMemNum(appContext);
        if (!StringDateUtils.isEmpty(userNumber) && isLogin && isAutoLogin) {
            String schoolNo = intent.getStringExtra("s_schoolID");
            // Reset so a failed or unsuccessful alarm query gives a badge count of 0 rather than
            // the previous message's count.
            this.newViewCount = 0;

            ApiRequestFactory apiRequestFactory = ApiRequestFactory.getInstance(appContext);
            PlatformHttpClient apiCall = apiRequestFactory.getNewAlarm(userNumber, schoolNo);
            apiCall.sendWithAccessToken(new Callback() {
                @Override
                public void onFailure(Call apiCall, Throwable t) {
                    // Without the unread count the notification is still posted, with a count of 0.
                    onResponse(apiCall, null);
                }

                @Override
                public void onResponse(Call apiCall, Response response) {
                    boolean success;
                    // The server is asked for the current unread count, and that count, not the
                    // push's own badge field, is used for the badge and the notification number.
                    JSONObject body = (response == null) ? null : JsonUtil.parseObject(response.body().toString());
                    success = JsonUtil.getBooleanOrDefault(body, "success", false);
                    boolean newAlarmFlag;
                    if (success) {
                        newAlarmFlag = JsonUtil.getBooleanOrDefault(body, "newAlarmFlag", false);
                        newViewCount = JsonUtil.getIntOrDefault(body, "nviewCount", 0);
                    }

                    ComponentName currentActivity = new ComponentName(appContext, AtvWebPlatform.class);
                    ActivityManager.RunningTaskInfo taskInfo = MiscUtils.findRunningTask(appContext, currentActivity);
                    boolean isRunningApp = (taskInfo != null)
                            && currentActivity.equals(taskInfo.baseActivity);

                    // 화면이 꺼진 상태에서도 알림이 보이도록 화면을 깨운다.
                    PowerManager l_powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
                    // The wake lock releases itself after 3000 ms, so it needs no explicit
                    // release.
                    l_powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "FingerIntentService(tonglite_FINGER_GCM)").acquire(3000);

                    Calendar mCalendar = Calendar.getInstance();
                    CharSequence DateView = StringDateUtils.formatCalendar(mCalendar, "yyyy-MM-dd HH:mm:ss");

                    // From Android O, launchers take the count from the notification number; older
                    // versions get the broadcast in updateBadge.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // New badge code
                        mBuilder.setNumber(newViewCount);

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Only Android 10+
                            mBuilder.setPriority(Notification.PRIORITY_HIGH);
                            mBuilder.setCategory(Notification.CATEGORY_ALARM);

                            Notification firstNotification = mBuilder.build();
                            mNotificationManager.notify(intent.getIntExtra("NOTIFICATION_ID", notificationId), firstNotification);
                        } else {
                            mNotificationManager.notify(intent.getIntExtra("NOTIFICATION_ID", notificationId), mBuilder.build());
                        }
                    } else {
                        updateBadge(appContext, newViewCount);

                        // 안드로이드 5.0(롤리팝) 이상부터는 적용
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mBuilder.setColor(DeviceUtils.getColorCompat(appContext, R.color.colorBaseTheme));
                            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                        }
                        mBuilder.setPriority(Notification.PRIORITY_MAX);
                        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.notify(intent.getIntExtra("NOTIFICATION_ID", notificationId), mBuilder.build());
                    }
                }
            });
            return;
        }
        // Reached only when not logged in: the session data is cleared and nothing is shown.
        TongProApplication.removeSessionData(appContext);
    }

    private String decodeUrl(String encUrl) {
        if (StringDateUtils.isEmpty(encUrl)) {
            return "";
        }

        try {
            String data = encUrl;
            String decodeUrl = "";
            // A '%' not followed by two hex digits is escaped to "%25" first, so URLDecoder keeps
            // it as a literal '%' instead of throwing. Example: "50%off" decodes to "50%off".
            data = data.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            decodeUrl = URLDecoder.decode(data, "UTF-8");
            return decodeUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returned on an empty input and on a decode failure, so callers can't tell the two apart.
        return "";
    }

    /**
     * Rebuilds "data.message" as a JSON object: the fields from "data.extra2" plus "msg" and
     * "totalNewCount". Changes the given bundle in place and returns it.
     */
    private Bundle enrichData(Bundle data) throws Exception {
        String jsonText = "";
        JSONObject messageObject = null;
        try {
            jsonText = decodeUrl(data.getString("data.extra2"));
            if (StringDateUtils.isEmpty(jsonText))
                messageObject = new JSONObject();
            else {
                // extra2 holds bare key/value pairs; one trailing comma is removed before braces
                // are added. Example: "a:1,b:2," becomes "{a:1,b:2}".
                int lastCharPos = jsonText.length() - 1;
                String lastChar = jsonText.substring(lastCharPos, jsonText.length());
                if (lastChar.equals(","))
                    jsonText = jsonText.substring(0, lastCharPos);
                jsonText = "{" + jsonText + "}";
                messageObject = JsonUtil.parseObject(jsonText);
            }

            String orgMsg = decodeUrl(data.getString("data.message"));
            String newBadge = data.getString("data.badge");

            JsonUtil.putValue(messageObject, "msg", orgMsg);
            JsonUtil.putValue(messageObject, "totalNewCount", newBadge);
            data.putString("data.message", messageObject.toString());

            // Logging only: the decoded values are not written back into the bundle.
            for (String key : data.keySet()) {
                String v = decodeUrl(data.get(key).toString());

                try {
                    Logger.logLongDebug(
                            "FingerIntentService(tonglite_FINGER_GCM)",
                            "onMessageReceived(=가공=) : key : " + key + "-> value : "
                                    + v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Badge 카운팅을 적용한다.
     */
    public static void updateBadge(Context context, int count) {
        Logger.logErrorDetail("doBadge", "count : "+count);

        // Generic launcher badge broadcast; launchers that don't listen for it ignore it.
        Intent home = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        home.putExtra("badge_count_package_name", context.getPackageName());
        home.putExtra("badge_count_class_name", new ComponentName(context, AtvIntro.class).getClassName());
        home.putExtra("badge_count", count);

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            home.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        context.sendBroadcast(home);

        // 삼성 계열 지원.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Intent badgeIntent = new Intent("com.sec.intent.action.BADGE_COUNT_UPDATE");
            badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
            badgeIntent.putExtra("badge_count_class_name", new ComponentName(context, AtvIntro.class).getClassName());
            badgeIntent.putExtra("badge_count", count);

            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                badgeIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            context.sendBroadcast(badgeIntent);
        }

    }

    /**
     * Push notification icon 변수 사용되지 않고있으므로 사용요함.
     */
    @SuppressLint("NewApi")
    public static int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        return R.drawable.tongsmalicon;
    }

    /**
     * Returns null only if enrichData throws; then handleMessage shows no notification.
     */
    private Intent buildIntent(Bundle data, String pushId) {
        try {
            enrichData(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // 실행중인지 여부를 체크.
        ComponentName currentActivity = new ComponentName(this,	AtvWebHome.class);
        ActivityManager.RunningTaskInfo taskInfo = MiscUtils.findRunningTask(this, currentActivity);
        boolean isRunningApp = (taskInfo != null)
                && currentActivity.equals(taskInfo.baseActivity);
        Logger.logError("isRunningApp = "+isRunningApp);

        //데이터
        String title = data.getString("data.title");
        String orgMsg = data.getString("data.message");
        this.lastMessage = decodeUrl(orgMsg);
        this.lastImageUrl = decodeUrl(data.getString("data.imgUrl"));

        // message에 tongpro message json
        JSONObject messageObject = JsonUtil.parseObject(orgMsg);
        String imgUrl = data.getString("data.imgUrl");
        // The raw "data.imgUrl" is preferred; the decoded copy is used only when the raw value is
        // empty.
        JsonUtil.putValue(messageObject, "imgUrl", StringDateUtils.isEmpty(imgUrl) ? lastImageUrl : imgUrl);

        Logger.logInfo("messageObject -> "+messageObject);

        // A missing, empty or non-numeric value gives 0.
        int communityTypeID = JsonUtil.getIntOrDefault(messageObject, "cd_communityTypeID", 0);
        String msg = pushManager.parseText(JsonUtil.getStringOrDefault(messageObject, "msg", ""));

        // 인텐트 생성
        Intent intent = new Intent();
        intent.setAction("ACTION_NOTIFY");
        intent.setClass(appContext, GCMActivity.class);
        // NO_HISTORY keeps GCMActivity off the back stack; NEW_TASK is needed because the start
        // comes from outside an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("s_schoolID", JsonUtil.getStringOrDefault(messageObject, "s_schoolID", ""));
        intent.putExtra("cd_communityTypeID", String.valueOf(communityTypeID));
        intent.putExtra("cd_communityTypeID_origin", JsonUtil.getStringOrDefault(messageObject, "cd_communityTypeID_origin", "0"));
        intent.putExtra("cmt_communityID", JsonUtil.getStringOrDefault(messageObject, "cmt_communityID", ""));
        intent.putExtra("u_fromAppNumber", JsonUtil.getStringOrDefault(messageObject, "u_fromAppNumber", ""));
        intent.putExtra("an_roomID", JsonUtil.getStringOrDefault(messageObject, "an_roomID", "0"));
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("imgUrl", JsonUtil.getStringOrDefault(messageObject, "imgUrl", ""));
        intent.putExtra("an_infoVal", JsonUtil.getStringOrDefault(messageObject, "an_infoVal", ""));
        intent.putExtra("fingerPushID", pushId);
        intent.putExtra("isNotiyOver", JsonUtil.getStringOrDefault(messageObject, "isNotOverNotify", "0"));

        intent.putExtra("NOTIFICATION_ID", this.notificationId);

        JsonUtil.getIntOrDefault(messageObject, "totalNewCount", 0);

        return intent;
    }

    private void handleMessage(Bundle data) {

        boolean isAutoLogin = UserPreferences.getInstance().isAutoLogin(getApplicationContext());
        boolean isLogin = UserPreferences.getInstance().isLogin(getApplicationContext());

        // Without both login and auto-login, the push is dropped and the session is cleared.
        if (!isLogin || !isAutoLogin) {
            Logger.logError("로그인 상태가 아니므로 푸시 못받음.");
            TongProApplication.removeSessionData(this);
            return;
        }

        pushManager = FingerPushManager.getInstance(appContext);

        String extra1 = decodeUrl(data.getString("data.extra1"));
        String pushCorp = "";
        String pushId = "";

        try {
            // extra1 has the form "corp_id:push_id"; without a ':' both stay empty. With "a:"
            // there is no second part, so the index throws and the format toast is shown.
            if(!StringDateUtils.isEmpty(extra1) && extra1.contains(":")) {
                // 형식 -> corp_id:push_id
                pushCorp = extra1.split(":")[0];
                pushId = extra1.split(":")[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showLongToast(appContext, "푸시 형식이 맞지 않습니다.");
        }

        Logger.logError("pushCorp = "+pushCorp);

        // 수신 인텐트 생성
        Intent receiveIntent = buildIntent(data, pushId);
        lastIntent = receiveIntent;

        // 노티피케이션에 뿌리기
        if (receiveIntent != null && this.notifyEnabled) {
            try {
                // 푸시 메세지 빌드하기
                buildAndNotify(appContext, receiveIntent);

            } catch (Exception e) {
                e.printStackTrace();
                AlertUtil.showLongToast(appContext, "푸시 에러 입니다.");
            }
        }
    }

    /**
     * Builds a notification from the intent's extras. If there is an image URL it is posted after
     * the download finishes; otherwise it is posted at once.
     */
    private void buildAndNotify(Context context, Intent intent) {

        this.requestCode = 1;
        this.notificationId = 1;

        // 인탠트에서 데이터 받기
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");
        String imgUrl = intent.getStringExtra("imgUrl");
        String notiOverFlag = intent.getStringExtra("isNotiyOver");

        // 오류 대응
        title = StringDateUtils.isEmpty(title) ? context.getString(R.string.app_name) : title;
        // An empty message falls back to the last decoded raw message, and then to an empty
        // string.
        msg = StringDateUtils.isEmpty(msg) ?
                !StringDateUtils.isEmpty(this.lastMessage) ? lastMessage : ""
                : msg;

        // 설정에서 알람 오버가능 여부에 따라 알람 개수 처리
        if(!StringDateUtils.isEmpty(notiOverFlag)) {
            try {
                if(notiOverFlag.equals("1")) {
                    // When "isNotiyOver" is "1", the ID is random and at least 2, so each
                    // notification is kept instead of replacing the single ID 1.
                    this.notificationId = 2 + (int)(Math.random() * 2.147E07);
                } else {
                    this.notificationId = 1;
                }
            } catch(NumberFormatException e) {
                if(notiOverFlag.equals("1")) {
                    SimpleDateFormat sdfNow = new SimpleDateFormat("mmssSS");
                    String strNow = sdfNow.format(new Date());
                    strNow.replaceFirst("0", "3");
                    this.notificationId = Integer.parseInt(strNow);
                } else {
                    this.notificationId = 1;
                }
                e.printStackTrace();
            }
        }

        // put message id
        intent.putExtra("NOTIFICATION_ID", this.requestCode = this.notificationId);

        // create contentIntent
        this.contentIntent = PendingIntent.getActivity(context, this.requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 큰 아이콘 설정(푸시 메세지)
        @SuppressWarnings("deprecation")
        BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(context, R.mipmap.ic_app_launcher);
        // The cast assumes the launcher mipmap is a BitmapDrawable; an adaptive icon would throw
        // ClassCastException here.
        Bitmap bitmap = icon.getBitmap();

        // Builder 생성
        NotificationCompat.Builder mBuilder
                = new NotificationCompat.Builder(context, ApiConstants.pushKey);
        mBuilder.setSmallIcon(getNotificationIcon());
        mBuilder.setLargeIcon(bitmap);

        // 알람 타입 설정 : 소리
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        // 제목 , 내용 설정
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setWhen(System.currentTimeMillis());

        // 알림 취소 기능 설정
        mBuilder.setAutoCancel(true);

        // 인탠트 설정
        mBuilder.setTicker(msg);
        mBuilder.setContentIntent(this.contentIntent);

        // Also kept in a field; the image callbacks finish this message's own builder, so a new
        // message coming in first does not take its place.
        this.builder = mBuilder;

        if(!StringDateUtils.isEmpty(imgUrl)) {

            final String finalTitle = title;
            pushManager.getAttachedImageURL(imgUrl, new NetworkUtility.NetworkBitmapListener(){

                @Override
                public void onComplete(String contentUrl, String notifyUrl,
                                       Bitmap bitmap) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.setBigContentTitle(finalTitle);
                    bigPictureStyle.bigPicture(bitmap);
                    bigPictureStyle.setSummaryText(notifyUrl);

                    mBuilder.setStyle(bigPictureStyle);

                    showNotification(context, mBuilder, intent);
                }

                @Override
                public void onError(String contentUrl, String message) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.setBigContentTitle(finalTitle);
                    bigTextStyle.bigText(message);

                    mBuilder.setStyle(bigTextStyle);

                    // If the image fails, the title becomes the app name and the text becomes the
                    // error message, not the push content.
                    mBuilder.setContentTitle(context.getString(R.string.app_name));
                    mBuilder.setContentText(message);

                    showNotification(context, mBuilder, intent);
                }

            });
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.bigText(msg);

                this.builder.setStyle(bigTextStyle);
            }

            this.builder.setContentTitle(title);
            this.builder.setContentText(msg);

            showNotification(context, this.builder, intent);
        }
    }

    @Override
    public void onMessage(Context context, Bundle from) {

        // 수신 메세지 로그 남기기
        Logger.logLongDebug("FingerIntentService(tonglite_FINGER_GCM)", "onMessage 수신(from) : " + from);
        this.appContext = context; // receiverContext

        //수신 메세지 처리
        Bundle newBundle = from;
        for (String key : newBundle.keySet()) {
            String v = decodeUrl(newBundle.get(key).toString());
            try{
                Logger.logLongDebug("FingerIntentService(tonglite_FINGER_GCM)", "onMessageReceived(=원본=) : key : " + key + "-> value : " + v);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        try {
            // Processing is posted to the main thread because handleMessage shows toasts and
            // builds notifications there.
            new Handler(Looper.getMainLooper()).post(() -> handleMessage(from));
            // Runs before the posted handler does, so lastIntent is then set again by
            // handleMessage.
            this.lastIntent = null;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}

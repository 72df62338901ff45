/*
 * A set of independent static helpers used across the app. They cover day-level date comparison,
 * list joining, file-size formatting, replacing numeric character references with the characters
 * they name, a tag-based cache of child views, app version lookup, dp-to-pixel conversion, labels
 * for notice type codes, a search of running tasks, opening URLs, and showing or hiding the soft
 * keyboard. convertMenuInfo, the one instance method, regroups a flat JSON menu list into group
 * headers followed by their items and stores the result through UserPreferences. No state is
 * shared between the methods.
 */
package com.dranonia.tongpro.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"HardCodedStringLiteral", "rawtypes", "unchecked"})
public class MiscUtils{

    /**
     * @param baseDate : 기준 날짜
     * @param targetDate : 비교 대상 날짜
     * @return 0:비교 불가, 1:같은 날짜, 2:타겟날짜가 기준날짜 이전일 때, 3:타겟날짜가 기준날짜 이후일 때
     */
    public static int compareDates(Calendar baseDate, Calendar targetDate){
        // Returns 0 when either argument is null or an exception is caught; otherwise it returns
        // the codes described in the comment above.
        int res = 0;

        if(targetDate == null || baseDate == null){
            return res;
        }

        try {
            String strDate1 = new String();
            strDate1 = strDate1 +  String.valueOf(baseDate.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, hence the +1. Zero-padding keeps every day as an
            // eight-character yyyyMMdd string.
            strDate1 = strDate1 +  String.format("%02d", baseDate.get(Calendar.MONTH) + 1);
            strDate1 = strDate1 +  String.format("%02d", baseDate.get(Calendar.DAY_OF_MONTH));
            strDate1 = strDate1.trim();

            String strDate2 = new String();
            strDate2 = strDate2 +  String.valueOf(targetDate.get(Calendar.YEAR));
            strDate2 = strDate2 +  String.format("%02d", targetDate.get(Calendar.MONTH) + 1);
            strDate2 = strDate2 +  String.format("%02d", targetDate.get(Calendar.DAY_OF_MONTH));
            strDate2 = strDate2.trim();

            // Two instants on the same calendar day produce the same yyyyMMdd string, so different
            // times of day still return 1.
            if (baseDate.equals(targetDate) || strDate1.equals(strDate2)) {
                Logger.logDebug("타겟(" + strDate2 + ") 날짜는 기준(" + strDate1 + ") 날짜와 같습니다.");
                res = 1;
            } else if (baseDate.after(targetDate)) {
                Logger.logDebug("타겟(" + strDate2 + ") 날짜는 기준(" + strDate1 + ") 날짜 이전입니다.");
                res = 2;
            } else {
                Logger.logDebug("타겟(" + strDate2 + ") 날짜는 기준(" + strDate1 + ") 날짜 이후입니다.");
                res = 3;
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        return res;
    }

    // Each element goes through String.valueOf, so a null element becomes "null". The separator is
    // placed only between elements; for example, [a, b, c] joined with "," gives "a,b,c". A null
    // or empty list gives "".
    public static String joinList(List list, String spliter){
        String result = "";

        if(list == null){
            return result;
        }

        int listSize = list.size();
        if( listSize == 0) {
            return result;
        }

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < listSize; i++){
            sb.append(String.valueOf(list.get(i)));
            if(i + 1 < listSize) {
                sb.append(spliter);
            }
        }

        result = sb.toString();

        return result;
    }

    // Divides by 1024 once per step above bytes and formats with two decimals; for example, 1536
    // with "KB" gives "1.50 KB". An unrecognised unit falls back to "Bytes", and a null unit
    // throws NullPointerException from the String switch.
    public static String formatFileSize(long length, String unit){
        String result = "";

        DecimalFormat pointDf = new DecimalFormat("0.00");
        result = pointDf.format(length);
        switch(unit){
            case "KB":
                result = pointDf.format((double)length / 1024) + " " + unit;
                break;
            case "MB":
                result = pointDf.format((double)length / 1024 / 1024) + " " + unit;
                break;
            case "GB":
                result = pointDf.format((double)length / 1024 / 1024 / 1024) + " " + unit;
                break;
            case "TB":
                result = pointDf.format((double)length / 1024 / 1024 / 1024 / 1024) + " " + unit;
                break;
            default:
                unit = "Bytes";
                result = pointDf.format((double)length) + " " + unit;
                break;
        }

        return result;
    }

    // Replaces each "&#x...;" hex reference or "&#...;" decimal reference with the character it
    // names. The string is scanned only if it contains "&#x", so text with decimal references
    // alone is returned unchanged.
    public static String convertEmoji(String emoji){
        String str1;
        int unicode;
        int charCount;
        String retStr = emoji;
        Logger.logDebug("EmoJi original = " + emoji);

        // original 문자열에서 unicode 이모티콘 포함 문자열 검출
        // 예: "&#x1F44D;" 또는 "&#x1F600;" 등
        if(emoji.contains("&#x")) {
            // Splitting on "&#" leaves pieces like "x1F44D;rest" after the first piece, which is
            // the text before any entity. The text up to the first ';' in each piece is the code.
            String[] strArr1 = emoji.split("&#");
            for (int i = 1, count = strArr1.length; i < count; i++) {
                Logger.logDebug("EmoJi split Str_1 = [" + i + "]" + strArr1[i]);

                // A piece with no ';' is left as it is.
                charCount = strArr1[i].indexOf(";");
                if (charCount > -1) {
                    str1 = strArr1[i].substring(0, charCount);
                    Logger.logDebug("EmoJi split Str_2 = " + str1);

                    // "x1F44D" is read as hex and "128077" as decimal. toChars then yields a
                    // surrogate pair for code points above U+FFFF.
                    unicode = str1.startsWith("x") ? Integer.parseInt(str1.substring(1), 16) : Integer.parseInt(str1);
                    // A code that is not a valid number throws NumberFormatException, and a value
                    // beyond U+10FFFF throws IllegalArgumentException here; neither is caught in
                    // this method.
                    char[] chars = Character.toChars(unicode);

                    String converted = new String(chars);
                    // Every occurrence of that exact reference is replaced at once, so a repeated
                    // reference is already gone when its later split piece is processed.
                    retStr = retStr.replace("&#" + str1 + ";", converted);
                }
            }
        }

        Logger.logDebug("EmoJi convert = " + retStr);

        return retStr;
    }

    // Used for its static findCachedView, which stores child-view lookups in the container's tag
    // as a SparseArray keyed by view id.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ViewHolder(){
            super(null);
        }

        public static <T extends View>T findCachedView(View container, int viewId) {
            // The container's tag must be unset or already hold this SparseArray; any other tag
            // object throws ClassCastException here.
            SparseArray<View> holderViews = (SparseArray<View>) container.getTag();
            if (holderViews == null) {
                holderViews = new SparseArray<>();
                container.setTag(holderViews);
            }

            View view = holderViews.get(viewId);
            // A lookup that returns null is stored as null, so that id is searched again on every
            // call.
            if (view == null) {
                view = container.findViewById(viewId);
                holderViews.put(viewId, view);
            }

            return (T) view;
        }

    }

    // Builds a number from versionName by removing the dots; for example, "1.2.3" gives 123. A
    // version name containing other characters throws NumberFormatException.
    public static int getVersionCode(Context context){
        try {
            PackageInfo ai = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String strVersionCode = ai.versionName;
            strVersionCode = strVersionCode.replace(".", "");
            return Integer.parseInt(strVersionCode);

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // A missing package is rethrown as an unchecked RuntimeException.
    public static String getVersionName(Context context){
        try {
            PackageInfo ai = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return ai.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public static int dpToPx(Context c, int dp) {
        Resources r = c.getResources();
        // Multiplies dp by the display density and truncates; for example, 10 dp at density 2.75
        // gives 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }


    // Uses the same lookup as getVersionName but returns "" instead of throwing when the package
    // is not found.
    public static String getVersionNameSafe(Context context) {
        String appVersion = "";
        try{
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            appVersion = info.versionName;
            return appVersion;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            return "";
        }
    }


    //설명 : 공통으로 사용하는 알림 타입명 관련 함수
    public static String getNoticeTypeName(int noticeType) {
        // The first label is the default for any code not listed below. Codes 1, 4, 11, 41, 70, 80
        // and 90 each map to their own Korean label.
        String typeName = "알림 메시지";

        switch (noticeType) {
            case 1:
                typeName = "앨범";
                break;
            case 4:
                typeName = "알림장";
                break;
            case 11:
                typeName = "댓글";
                break;
            case 41:
                typeName = "과제";
                break;
            case 70:
                typeName = "공지사항";
                break;
            case 80:
                typeName = "메시지";
                break;
            case 90:
                typeName = "직원메시지";
                break;
        }

        return typeName;
    }

    // Walks up to 100 tasks returned by getRunningTasks and picks the first whose base activity
    // class name contains cn's package name. It returns null when no task matches.
    static public ActivityManager.RunningTaskInfo findRunningTask(Context context, ComponentName cn){
        Logger.logError("pkageName----->" + cn.getPackageName());

        boolean isAppTask = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
        ActivityManager.RunningTaskInfo returnTaskInfo = null;

        Iterator<ActivityManager.RunningTaskInfo> it = tasks.iterator();

        while (it.hasNext()) {
            returnTaskInfo = it.next();
            String bassActivity = returnTaskInfo.baseActivity.getClassName().toString();
            Logger.logError("topActivity----->" + returnTaskInfo.topActivity.getClassName());
            Logger.logError("baseActivity----->" + bassActivity);
            if (bassActivity.contains(cn.getPackageName())) {
                isAppTask = true;
                break;
            }
        }

        // 일치하는 태스크가 없으면 null 반환
        if (!isAppTask) {
            // Without this reset, a search that found no match would return the last task visited
            // by the loop.
            returnTaskInfo = null;
        }

        if(tasks != null){
            // Clearing the list leaves the returned RunningTaskInfo object itself untouched.
            tasks.clear();
        }

        return returnTaskInfo;
    }

    //외부 링크를 열기위한 함수
    public static void openUrl(Context context, String url){

        // startActivity throws ActivityNotFoundException when no installed app handles the parsed
        // URI.
        Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
        context.startActivity(intent);
    }


    // 키보드 관련 : boolReq 가 true 이면 키보드 숨김, false 이면 키보드 표시
    public static void toggleKeyboard(final View request, boolean boolReq) {
        // EditText views are hidden at once or shown after 150 ms with SHOW_FORCED. WebView views
        // are hidden or shown at once, and any other view, or null, is only logged.
        String info ="";
        if (request == null){
            info ="null !!" ;
        }
        else if( request instanceof EditText || request instanceof EditText) {
            info = "EditText 임 !!";
            Logger.logLongDebug("키패드",info);
            EditText editText = (EditText) request;
            InputMethodManager imm = (InputMethodManager)request.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(boolReq == true)
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            else
            {
                // new Handler() binds to the calling thread's Looper, so this branch must be
                // called from a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) request
                                .getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(request,
                                InputMethodManager.SHOW_FORCED);// 키보드표시
                    }
                }, 150);// 딜레이 타임조절
            }
            // The early return skips the final log call, because this branch has already logged
            // its info.
            return;
        }
        else if((request instanceof WebView) ) {
            info = "WebView 임 !!";
            InputMethodManager imm = (InputMethodManager)request.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(boolReq == true)
                imm.hideSoftInputFromWindow(request.getWindowToken(), 0);
            else
                imm.showSoftInput(request, 0);
        }
        else{
            info = "EditText 아님 !!";
        }

        Logger.logLongDebug("키패드",info);
    }

    //함수의 용도: 딜레이를 준 후, 키보드를 닫아야할 경우.(목록선택 등의 이유로 글자(inputeditText)의 선택이 벗어났을 경우 특정함수를 실행할 경우 키보드를 삭제하는 번거로움을 처리)
    public static void hideKeyboardDelayed(final View request, final Context context) {
        // Hides the keyboard 100 ms later using the IME service from the given context. A null
        // view does nothing, and exceptions both here and inside the delayed task are only
        // printed.
        try {
            if (request != null) {
                {
                    new Handler().postDelayed(new Runnable() {
                        //딜레이를 준 후, 키보드를 닫아야할 경우.(목록선택 등의 이유로 글자(inputeditText)의 선택이 벗어났을 경우 특정함수를 실행할 경우 키보드를 삭제하는 번거로움을 처리)
                        public void run() {
                            try {
                                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(request.getWindowToken(), 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 100);//딜레이타임조절.
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Shows a and sets b to GONE, so b also gives up its layout space.
    public static void swapVisibility(View a, View b){
        a.setVisibility(View.VISIBLE);
        b.setVisibility(View.GONE);
    }

    // Groups items by tml_groupCode in the order each code first appears. Each new code adds a
    // header object with lnb_section "group", followed by every item with that code tagged
    // lnb_section "menu". For example, items A(g1), B(g2), C(g1) become [g1 header, A, C, g2
    // header, B]. A null source stores an empty array.
    public void convertMenuInfo(Context context, JSONArray jo_source){

        JSONArray jo_convert = new JSONArray();

        Logger.logDebug("convertMenuInfo[origin] -> " + jo_source);

        String tml_groupCode, tml_groupName;

        // The keys record which group codes have already been emitted; the stored names are not
        // read again.
        LinkedHashMap mapData = new LinkedHashMap();
        JSONObject jo_info = null;
        JSONObject jo_child = null;

        if(jo_source == null){
            jo_source = new JSONArray();
        }

        // 그룹핑하여 목록리스트 변환 json
        for(int i = 0, count = jo_source.length(); i < count; i++){
            jo_info = JsonUtil.getObjectAt(jo_source, i);
            tml_groupCode = JsonUtil.getString(jo_info, "tml_groupCode");
            tml_groupName = JsonUtil.getString(jo_info, "tml_groupName");

            if(mapData.containsKey(tml_groupCode) == false) {
                mapData.put(tml_groupCode, tml_groupName);

                jo_child = new JSONObject();
                JsonUtil.putValue(jo_child, "lnb_section", "group");
                JsonUtil.putValue(jo_child, "tml_groupCode", tml_groupCode);
                JsonUtil.putValue(jo_child, "tml_groupName", tml_groupName);

                jo_convert.put(jo_child);

                // The whole array is scanned again for each new group code, so n items cost up to
                // n squared comparisons.
                for(int x = 0; x < count; x++){
                    jo_child = JsonUtil.getObjectAt(jo_source, x);
                    if(JsonUtil.getString(jo_child, "tml_groupCode").equals(tml_groupCode)) {
                        JsonUtil.putValue(jo_child, "lnb_section", "menu");

                        jo_convert.put(jo_child);
                    }
                }
            }
        }

        Logger.logDebug("kwm convertMenuInfo[convert] = " + jo_convert);

        // The regrouped list is handed to UserPreferences rather than returned, so callers read it
        // back from there.
        UserPreferences.getInstance().setConvertTotalMenuList(context, jo_convert);
    }

}

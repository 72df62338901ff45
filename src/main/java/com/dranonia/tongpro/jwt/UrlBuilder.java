/*
 * Adds app and device query parameters (OS type, SDK level, app version name and login app type)
 * to a URL, and keeps any '#' fragment at the end. appendQueryParam either appends a missing key,
 * fills in an empty value, or replaces a different value.
 */
package com.dranonia.tongpro.jwt;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;

public class UrlBuilder {

  public static String buildAppUrl(Context context, String strUrl) {


    String tempParam = "";
    String fixParam = "";

    // Splits off the fragment so the new parameters go before it. Only the text between the first
    // and second '#' is kept. A URL that only ends in '#' splits into one part and stays
    // unchanged, so the parameters are added after the '#'.
    if (strUrl.contains("#")) {
      String[] strUrls = strUrl.split("#");
      if (strUrls.length > 1) {
        tempParam = strUrls[0];
        fixParam = strUrls[1];
        strUrl = tempParam;
      }
    }
    //== os sdk version
    int sdkVersion = Build.VERSION.SDK_INT;
    //== app version
    String appVersion = MiscUtils.getVersionName(context);

    strUrl = appendQueryParam(strUrl, "osType", "A");
    strUrl = appendQueryParam(strUrl, "osVersion", String.valueOf(sdkVersion));
    strUrl = appendQueryParam(strUrl, "appVersion", appVersion);
    strUrl = appendQueryParam(strUrl, "loginAppTypeID", "PRO");

    if (!StringDateUtils.isEmpty(fixParam)) {
      strUrl = strUrl + "#" + fixParam;
    }

    return strUrl;
  }

  public static String appendQueryParam(String url, String key, String value) {

    Uri uri = Uri.parse(url);
    String resultUrl = url;
    // The presence test is a case-insensitive substring match on the whole URL, so the key counts
    // as present even when it appears inside another name or value.
    if (!url.toLowerCase().contains(key.toLowerCase())) {
      if (url.contains("?")) {
        resultUrl = resultUrl + "&" + key + "=" + value;
      } else {
        resultUrl = resultUrl + "?" + key + "=" + value;
      }
    } else {
      String queryValue = uri.getQueryParameter(key);
      if (StringDateUtils.isEmpty(queryValue)) {
        // An empty value is filled in, so "?osType=&x=1" becomes "?osType=A&x=1".
        resultUrl = resultUrl.replace(key + "=", key + "=" + value);
      } else if (queryValue.equals(value)) {
        return resultUrl;
      } else {
        // String.replace changes every occurrence of key=old in the URL, not just the first.
        resultUrl = resultUrl.replace(key + "=" + queryValue, key + "=" + value);
      }
    }
    return resultUrl;
  }
}

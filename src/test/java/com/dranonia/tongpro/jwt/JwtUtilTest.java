/*
 * Tests JwtUtil on unsigned tokens built in the test: reading the expiry from the payload, and
 * saving the user info so that the default login entry and the default school are kept when an
 * earlier entry has no tong types.
 */
package com.dranonia.tongpro.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.dranonia.tongpro.util.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class JwtUtilTest {

    /**
     * URL-safe, unwrapped and unpadded Base64, the form of each dot-separated JWT segment.
     */
    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void expiryIsReadFromTheTokensPayload() {
        // The exp value is in seconds, as in a JWT payload.
        long exp = 1_900_000_000L;
        String token = part("{\"alg\":\"HS256\"}") + "." + part("{\"exp\":" + exp + "}") + "." + part("sig");
        // The expiry is multiplied by 1000 to get milliseconds and formatted as "yyyy.MM.dd HH:mm"
        // in the default time zone, the same way the expected string is built.
        String expected = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(exp * 1000L));
        assertEquals(expected, JwtUtil.getInstance().getExpiryFromToken(token));
        // An empty token gives an empty string, not an exception.
        assertEquals("", JwtUtil.getInstance().getExpiryFromToken(""));
    }

    @Test
    public void aLaterDefaultEntryIsKeptAfterOneWithoutTongTypes() {
        // a member with two TONG PRO entries: the first has no tongTypeList, the second is the default login
        String userInfo = "{\"memNum\":\"70001\",\"subJoinList\":["
                + "{\"appType\":\"TONG PRO\",\"appKey\":\"1002\",\"userId\":\"old01\",\"defaultLoginFlag\":false,\"tongTypeList\":[]},"
                + "{\"appType\":\"TONG PRO\",\"appKey\":\"1001\",\"userId\":\"teacher01\",\"defaultLoginFlag\":true,"
                + "\"tongTypeList\":[{\"prodKind\":\"PRO\",\"userType\":10,\"defaultFlag\":true,\"schoolId\":101}]}]}";
        // The userInfo is nested as a JSON object inside the payload, next to exp.
        String token = part("{\"alg\":\"HS256\"}") + "." + part("{\"exp\":1900000000,\"userInfo\":" + userInfo + "}") + "." + part("sig");
        Application app = RuntimeEnvironment.getApplication();
        JwtUtil.getInstance().saveJwtUserInfo(app, token, "");
        // String.valueOf turns a missing entry into "null", so the check fails as an assertion
        // instead of a NullPointerException.
        assertTrue(String.valueOf(UserPreferences.getInstance().getDefaultLoginInfo(app)).contains("teacher01"));
        assertTrue(String.valueOf(UserPreferences.getInstance().getDefaultSchoolInfo(app)).contains("101"));
    }
}

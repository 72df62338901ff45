package com.dranonia.tongpro.jwt;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class JwtUtilTest {

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void expiryIsReadFromTheTokensPayload() {
        long exp = 1_900_000_000L;
        String token = part("{\"alg\":\"HS256\"}") + "." + part("{\"exp\":" + exp + "}") + "." + part("sig");
        String expected = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(exp * 1000L));
        assertEquals(expected, JwtUtil.getInstance().getExpiryFromToken(token));
        assertEquals("", JwtUtil.getInstance().getExpiryFromToken(""));
    }
}

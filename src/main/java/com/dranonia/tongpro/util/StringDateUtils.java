/*
 * Static string, date and input helpers: date text conversion with SimpleDateFormat, Android input
 * filters for edit fields, and checks for empty strings, JSON containers, iterables, numbers,
 * e-mail and HTTP URLs. Each date method builds its own SimpleDateFormat in the default locale and
 * time zone, and isEmpty is the emptiness test several other methods rely on.
 */
package com.dranonia.tongpro.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringDateUtils {

	/**
	 * 한국어 요일 리턴
	 */
	public static String getKoreanDayOfWeek(Calendar calendar) {
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 is padding.
		String[] days = {"", "일", "월", "화", "수", "목", "금", "토"};
		return days[calendar.get(Calendar.DAY_OF_WEEK)];
	}

	public static String formatCalendar(Calendar calendar, String outFormat) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(outFormat);
		return dateFormat.format(calendar.getTime());
	}


	/**
	 * 정해진 패턴으로부터 다른 형식을 가진 시간정보로 변환
	 */
	public static String convertDateFormat(String time, String oldPattern, String newPattern) {
		if (isEmpty(time))
			return "";

		SimpleDateFormat oldFormat = new SimpleDateFormat(oldPattern);
		SimpleDateFormat newFormat = new SimpleDateFormat(newPattern);

		try {
			// Text that does not fit oldPattern comes back unchanged, and empty input gives "".
			return newFormat.format(oldFormat.parse(time));
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * format을 Calendar 형식으로 리턴
	 */
	public static Calendar parseCalendar(String time, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date date;
		Calendar cal = new GregorianCalendar();

		try {
			date = dateFormat.parse(time);
		} catch (Exception e) {
			// A parse failure or null time falls back to the current time, whereas parseDate uses
			// the epoch and parseCalendarOrNull returns null.
			date = new Date();
			e.printStackTrace();
		}
		cal.setTime(date);
		return cal;
	}


	/**
	 * format을 Calendar 형식으로 리턴 (null 가능)
	 */
	public static Calendar parseCalendarOrNull(String time, String format) {
		if(StringDateUtils.isEmpty(time)) {
			return null;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date date = null;
		Calendar cal = null;

		try {
			date = dateFormat.parse(time);
			if(date != null) {
				cal = new GregorianCalendar();
				cal.setTime(date);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cal;
	}

	/**
	 * format을 Date 형식으로 리턴
	 */
	public static Date parseDate(String time, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date date;

		try {
			date = dateFormat.parse(time);
		} catch (Exception e) {
			date = new Date(0);
			e.printStackTrace();
		}
		return date;
	}

	/*
	 * 글자수 제한, 특수문자 제한
	 */
	public static InputFilter[] createLengthFilters(final Context context,
													int maxLength) {
		// The length filter runs first, then the character check; returning null keeps the
		// inserted text and "" drops the whole chunk, so pasting "ab#" inserts nothing.
		return new InputFilter[] { new InputFilter.LengthFilter(maxLength),
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence s, int start,
											   int end, Spanned d, int dstart, int dend) {
						String match = "^[a-zA-Z0-9가-힣ㄱ-ㅎㅏ-ㅣ\\-\\_\\(\\)\\&\\s+\u318D\u119E\u11A2\u2022\u2025a\u00B7\uFE55]+$";
						if (Pattern.compile(match).matcher(s).matches())
							return null;

						// Deletions arrive as empty source text, so they go through as deletions
						// without a toast.
						if (!s.equals("") && end >= 1)
							AlertUtil.showShortToast(context, "특수문자는 -,_,(,),&,띄어쓰기만 가능합니다.");

						return "";
					}
				} };
	}

	/**
	 * 공백 문자 방지 필터
	 */
	public static InputFilter[] createSpaceFilters(final Context context) {
		return new InputFilter[] {
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence s, int start,
											   int end, Spanned d, int dstart, int dend) {

						// Only a chunk that is exactly one space is dropped; "a b" inserted at
						// once passes through.
						if (s.equals(" "))
							return "";

						return s;
					}
				} };
	}

	/**
	 * 입력된 문자열의 실제 바이트수 구하기
	 *
	 * @param srcText
	 *            : 원본 문자열
	 * @param charsetName
	 *            : 캐릭터셋 (EUC-KR, UTF-8, ...)
	 * @return 바이트수 (실패시 -1)
	 */
	public static int getByteLength(String srcText, String charsetName) {
		int srcTextByteCount = -1;

		try {
			// In UTF-8 a Hangul syllable counts 3 bytes, in EUC-KR 2; an unknown charset name
			// gives -1.
			srcTextByteCount = srcText.getBytes(charsetName).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return srcTextByteCount;
	}

    /**
     * null 이거나 null 이 아닌 요소가 하나도 없으면 true
     */
    public static boolean isEmptyIterable(Iterable<?> iterators) {
        if(iterators == null) return true;
        // Stops at the first non-null element, so an empty iterable or one holding only nulls
        // counts as empty.
        for (Iterator<?> it = iterators.iterator(); it.hasNext(); ) {
            if (it.next() != null)
                return false;
        }
        return true;
    }

    public static boolean isValidEmail(String strEmail) {
		if (isEmpty(strEmail))
			return false;

		return Pattern.compile("\\w+[@]\\w+\\.\\w+").matcher(strEmail).find();
	}

	public static boolean isEmpty(String text) {
		// Blank text and the literal string "null", trimmed and case-sensitive, count as empty
		// too.
		return (text == null || text.trim().equals("") || text.trim().equals("null"));
	}

    public static boolean isEmptyJsonArray(JSONArray jsonArray) {
        return (jsonArray == null || jsonArray.length() == 0);
    }

    public static boolean isEmptyJsonObject(JSONObject jsonObject) {
        return (jsonObject == null || jsonObject.length() == 0);
    }

    public static boolean isNumeric(String str) {
        // A null argument throws; the empty string and a lone sign also match, since every part of
        // the pattern is optional.
        return str.matches("[+-]?\\d*(\\.\\d+)?");
    }

	public static boolean isHttpUrl(String fileUrl) {
    	if(isEmpty(fileUrl)) {
    		return false;
	    } else {
    		String trimmed = fileUrl.toLowerCase();
    		// True only when the lowercased text starts with "http", which also covers https.
    		return !(!trimmed.startsWith("http") || trimmed.equals("undefined"));

    	}
	}
}

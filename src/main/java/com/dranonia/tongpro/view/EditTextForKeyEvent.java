/*
 * An EditText that rejects certain characters as they are typed or pasted, and lets a listener
 * take key events before the input method sees them. The constructor installs the character
 * filter. filterEditType is static, so setFilterEditType changes the mode for every instance at
 * once, including fields already on screen, because the filter reads it on each call.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;

public class EditTextForKeyEvent extends EditText {
    //Handle pre-IME key event
    private OnKeyPreImeListener keyPreImeListener = null;

    //모바일 댓글 작성시 이모티콘 허용설정
    static int filterEditType = 1;

    /**
     * The returned value becomes onKeyPreIme's result, so returning true marks the key as
     * consumed.
     */
    public interface OnKeyPreImeListener {
        boolean handleKeyPreIme(int keyCode, KeyEvent event);
    }


    public EditTextForKeyEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFilter();
    }

    private void initFilter(){
        // setFilters replaces the whole filter array, so any filter set earlier, such as a length
        // limit from XML, is dropped.
        setFilters(new InputFilter[]{new EmojiInputFilter(getContext())});
    }

    //모바일 댓글 작성시 이모티콘 허용설정
    static public void setFilterEditType(int val){
        // 0 selects the strict mode, which also blocks a fixed list of characters; any other
        // value, including the default 1, blocks only surrogate chars.
        filterEditType = val;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // With a listener set, its answer is final and super.onKeyPreIme is never called.
        if (keyPreImeListener != null) {
            return keyPreImeListener.handleKeyPreIme(keyCode, event);
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        keyPreImeListener = listener;
    }


    /**
     * Follows the InputFilter contract: null keeps the inserted text unchanged, while "" drops the
     * whole inserted range, not just the offending char. So pasting a sentence that contains one
     * blocked char inserts nothing.
     */
    private class EmojiInputFilter implements InputFilter {

        public EmojiInputFilter(Context context) {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each UTF-16 char is tested alone. A character outside the Basic Multilingual Plane
            // arrives as two chars, each of type Character.SURROGATE, so its first half already
            // triggers rejection in either mode.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                // Integer.toHexString gives lowercase hex without leading zeros, e.g. char 0x00ae
                // becomes "ae", which is why the list below holds short entries.
                String hexString = Integer.toHexString(source.charAt(i));

                // Every inserted char is logged, so pasting N chars writes N debug lines.
                Logger.logDebug("댓글!!! : hexString = " + hexString);
                if (filterEditType == 0) {
                    // This check runs before the list because the startsWith("27") test there
                    // would otherwise reject "27" too.
                    if (hexString.equals("27")) { // apostrophe is always allowed
                        continue;
                    } else if (type == Character.SURROGATE || hexString.equals("263a")
                            || hexString.startsWith("27")
                            || hexString.equals("2b50")
                            || hexString.equals("2600")
                            || hexString.equals("26c5")
                            || hexString.equals("2601")
                            || hexString.equals("26a1")
                            || hexString.equals("2614")
                            || hexString.equals("26c4")
                            || hexString.equals("260e")
                            || hexString.equals("23f3")
                            || hexString.equals("231b")
                            || hexString.equals("23f0")
                            || hexString.equals("231a")
                            || hexString.equals("26be")
                            || hexString.equals("26bd")
                            || hexString.equals("2615")
                            || hexString.equals("26ea")
                            || hexString.equals("26fa")
                            || hexString.equals("26f2")
                            || hexString.equals("26f5")
                            || hexString.equals("2693")
                            || hexString.equals("26fd")
                            || hexString.equals("2668")
                            || hexString.equals("2b06")
                            || hexString.equals("2b07")
                            || hexString.equals("2b05")
                            || hexString.equals("2197")
                            || hexString.equals("2196")
                            || hexString.equals("2198")
                            || hexString.equals("2199")
                            || hexString.equals("2194")
                            || hexString.equals("2195")
                            || hexString.equals("25c0")
                            || hexString.equals("25b6")
                            || hexString.equals("21a9")
                            || hexString.equals("21aa")
                            || hexString.equals("2139")
                            || hexString.equals("23ea")
                            || hexString.equals("23e9")
                            || hexString.equals("23eb")
                            || hexString.equals("23ec")
                            || hexString.equals("2935")
                            || hexString.equals("2934")
                            || hexString.equals("267f")
                            || hexString.equals("3299")
                            || hexString.equals("3297")
                            || hexString.equals("26d4")
                            || hexString.equals("264e")
                            || hexString.equals("2648")
                            || hexString.equals("2649")
                            || hexString.equals("264a")
                            || hexString.equals("264b")
                            || hexString.equals("264c")
                            || hexString.equals("264d")
                            || hexString.equals("264e")
                            || hexString.equals("264f")
                            || hexString.equals("2650")
                            || hexString.equals("2651")
                            || hexString.equals("2652")
                            || hexString.equals("2653")
                            || hexString.equals("26ce")
                            || hexString.equals("ae")
                            || hexString.equals("2122")
                            || hexString.equals("203c")
                            || hexString.equals("2049")
                            || hexString.equals("2b55")
                            || hexString.equals("2660")
                            || hexString.equals("2663")
                            || hexString.equals("2666")
                            || hexString.equals("2611")
                            || hexString.equals("3030")
                            || hexString.equals("303d")
                            || hexString.equals("25fc")
                            || hexString.equals("26ab")
                            || hexString.equals("25fb")
                            || hexString.equals("25fe")
                            || hexString.equals("25fd")
                            || hexString.equals("25aa")
                            || hexString.equals("25ab")
                            || hexString.equals("26aa")
                            || hexString.equals("2b1c")
                            || hexString.equals("2b1b")
                            || hexString.equals("26f3")) {
                        // Matching is by string: startsWith("27") rejects any char whose hex
                        // begins with 27, such as "2705" or the three-digit "270", while every
                        // other entry needs an exact match. One toast is shown per rejected
                        // insertion.
                        AlertUtil.showShortToast(getContext(), "이모티콘 입력은 불가능합니다.");
                        return "";
                    }
                } else {
                    if (hexString.equals("27")) { // apostrophe is always allowed
                        continue;
                    } else if (type == Character.SURROGATE) {
                        // In the default mode the fixed list is not consulted, so only surrogate
                        // chars are refused here.
                        AlertUtil.showShortToast(getContext(), "이모티콘 입력은 불가능합니다.");
                        return "";
                    }
                }
            }

            // Reached only when no char in the range was rejected.
            return null;
        }
    }
}

/*
 * Inflates a layout through the context's LayoutInflater service; with a non-null root the view is
 * attached and the root returned.
 */
package com.dranonia.tongpro.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewInflater {
    
    public static View inflateView(Context context, int resource, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resource, root);
    }
    
}

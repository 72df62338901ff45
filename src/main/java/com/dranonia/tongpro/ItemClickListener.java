/*
 * Reports a click on a list item with its view, position and JSON data.
 */
package com.dranonia.tongpro;

import android.view.View;

import org.json.JSONObject;

public interface ItemClickListener {

    void onItemClick(View view, int position, JSONObject item);
}

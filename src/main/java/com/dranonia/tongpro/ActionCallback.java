/*
 * Callback with one hook for a show event and one for a dismiss event.
 */
package com.dranonia.tongpro;

public interface ActionCallback {

    void onShow();

    void onDismiss();
}

/*
 * Generic event hook that takes any number of untyped arguments.
 */
package com.dranonia.tongpro;

public interface EventCallback {

    void onEvent(Object... params);
}

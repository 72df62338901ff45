/*
 * A Runnable whose run method does nothing.
 */
package com.dranonia.tongpro.adapter;

class EmptyTask implements Runnable{

    @Override
    public void run() {

    }
}

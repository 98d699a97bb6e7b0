/*
 * A HandlerThread that calls an optional listener from onLooperPrepared, which runs on the new
 * thread before its loop starts, so the listener must be set before start().
 */
package com.app.ew001.services;

import android.os.HandlerThread;

public class CallbackThread extends HandlerThread {
    private PreparedListener listener;
    public CallbackThread(String name) {
        super(name);
    }

    public void setListener(PreparedListener listener){
        this.listener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        if (listener != null) {
            listener.onPrepared();
        }
    }

    interface PreparedListener{
        void onPrepared();
    }
}

/*
 * Receives the tag intents that the PendingIntent from NfcDelegate starts it with, and hands each
 * one to the listener set through its binder; while no listener is set, onStartCommand drops the
 * intent.
 */
package com.jalmenia;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class NfcService extends Service {
    private OnNfcCommandListener mListener;

    public NfcService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mListener != null) {
            mListener.onNfcCommand(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ListenerBinder();
    }


    public interface OnNfcCommandListener {
        void onNfcCommand(Intent intent);
    }

    public class ListenerBinder extends Binder {
        public void setListener(OnNfcCommandListener listener) {
            mListener = listener;
        }
    }

}

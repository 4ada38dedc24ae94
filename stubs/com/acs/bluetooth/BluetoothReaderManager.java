// Stand-in for the reader library's detection: tells the reader type by the name of the GATT's
// device and reports the reader later, on the main looper.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

public class BluetoothReaderManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnReaderDetectionListener mListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        mListener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        String name = gatt.getDevice().getName();
        BluetoothReader reader;
        if (name != null && name.startsWith("ACR3901U-S1")) {
            reader = new Acr3901us1Reader(gatt);
        } else if (name != null && name.startsWith("ACR1255U-J1")) {
            reader = new Acr1255uj1Reader(gatt);
        } else {
            reader = new BluetoothReader(gatt);
        }
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onReaderDetection(reader);
            }
        });
        return true;
    }

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }
}

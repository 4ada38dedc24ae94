// Stand-in for the reader library's GATT callback: hands each connection state change on.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {
    private OnConnectionStateChangeListener mListener;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mListener != null) {
            mListener.onConnectionStateChange(gatt, status, newState);
        }
    }

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }
}

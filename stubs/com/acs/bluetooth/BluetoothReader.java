// Stand-in for the card-reader maker's Bluetooth library, which no registry serves: a reader with
// one card on it that loops every command back. Like a reader answering over Bluetooth, it never
// answers inside a call: each answer is posted to the main looper.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class BluetoothReader {
    /** The card status reported once notifications are on: a card is present. */
    public static final int CARD_STATUS_PRESENT = 2;

    final BluetoothGatt mGatt;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAuthenticated;

    private OnEnableNotificationCompleteListener mEnableNotificationListener;
    private OnAuthenticationCompleteListener mAuthenticationListener;
    private OnEscapeResponseAvailableListener mEscapeListener;
    private OnResponseApduAvailableListener mApduListener;
    private OnCardStatusChangeListener mCardStatusListener;

    BluetoothReader(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    /**
     * The argument is ignored: this stub always reports success and then a card present. The ACS
     * library's enableNotification turns notifications on or off as asked.
     */
    public boolean enableNotification(boolean enable) {
        mHandler.post(() -> {
            if (mEnableNotificationListener != null) {
                mEnableNotificationListener.onEnableNotificationComplete(this, BluetoothGatt.GATT_SUCCESS);
            }
            if (mCardStatusListener != null) {
                mCardStatusListener.onCardStatusChange(this, CARD_STATUS_PRESENT);
            }
        });
        return true;
    }

    /**
     * The key is ignored and authentication always succeeds here. The ACS library authenticates
     * with the reader using the master key and can report a failure.
     */
    public boolean authenticate(byte[] masterKey) {
        mHandler.post(() -> {
            mAuthenticated = true;
            if (mAuthenticationListener != null) {
                mAuthenticationListener.onAuthenticationComplete(this, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    /** The card answers an APDU with the APDU itself followed by the status word 90 00. */
    public boolean transmitApdu(byte[] apdu) {
        if (!mAuthenticated) {
            return false;
        }
        byte[] response = Arrays.copyOf(apdu, apdu.length + 2);
        response[apdu.length] = (byte) 0x90;
        mHandler.post(() -> {
            if (mApduListener != null) {
                mApduListener.onResponseApduAvailable(this, response, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    /** The reader answers an escape command with the command itself. */
    public boolean transmitEscapeCommand(byte[] command) {
        if (!mAuthenticated) {
            return false;
        }
        byte[] response = command.clone();
        mHandler.post(() -> {
            if (mEscapeListener != null) {
                mEscapeListener.onEscapeResponseAvailable(this, response, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        mEnableNotificationListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        mAuthenticationListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        mEscapeListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        mApduListener = listener;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        mCardStatusListener = listener;
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int result);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader reader, byte[] response, int status);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] response, int status);
    }

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int state);
    }
}

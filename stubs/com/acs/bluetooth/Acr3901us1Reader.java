// Stand-in for the reader library's ACR3901U-S1 reader, which must be bonded before use. The
// bond-state broadcast that follows is Android's to send.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class Acr3901us1Reader extends BluetoothReader {
    Acr3901us1Reader(BluetoothGatt gatt) {
        super(gatt);
    }

    public boolean startBonding() {
        return mGatt.getDevice().createBond();
    }
}

// Stand-in for the reader library's ACR1255U-J1 reader: a plain reader.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class Acr1255uj1Reader extends BluetoothReader {
    Acr1255uj1Reader(BluetoothGatt gatt) {
        super(gatt);
    }
}

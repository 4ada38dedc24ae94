/*
 * Bridges a web-view script API to ACS Bluetooth LE card readers. init checks the location
 * permission and the adapter, then creates the reader manager and GATT callback once. startScan
 * streams the devices it finds, keyed by address, and connect opens a GATT link to one of them.
 * When the link is up the manager detects the reader, listeners are attached, and activation
 * either bonds first (Acr3901us1) or enables notifications directly (Acr1255uj1); authentication
 * then completes the pending connect. Escape and APDU transmits each hold one pending context
 * until the reader's response arrives, and disconnect fails whatever is still pending.
 */
package com.jalmenia;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.Acr3901us1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcsModule extends UZModule {

    /**
     * Receives every scan update while a scan runs; replaced by each successful startScan and
     * cleared by stopScan.
     */
    private UZModuleContext mScanContext;
    /**
     * The pending connect request, answered exactly once through notifyConnectResult, which then
     * clears it.
     */
    private UZModuleContext mConnectContext;

    /**
     * Set only after the reader accepted the escape command; cleared when its response arrives or
     * on disconnect, and replaced by a newer accepted transmit.
     */
    private UZModuleContext mEscapeContext;
    private UZModuleContext mApduContext;
    /**
     * Notified on each card-present event until removeTagListener or a later registration replaces
     * it.
     */
    private UZModuleContext mListenerContext;

    /**
     * Keyed by device address, which the script sees as "uuid"; filled by the scan callback,
     * cleared when a scan starts, read by connect.
     */
    private final Map<String, DeviceInfo> mBluetoothDevices = new HashMap<>();

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Both are created by the first init that finds Bluetooth enabled, and are reused by every
     * later connection.
     */
    private BluetoothReaderManager mReaderManager;
    private BluetoothReaderGattCallback mGattCallback;

    /**
     * mReader is set only once a supported model is detected, while mGatt is set as soon as a
     * connection starts.
     */
    private BluetoothReader mReader;
    private BluetoothGatt mGatt;

    public AcsModule(UZWebView webview) {
        super(webview);

        // The bond-state receiver lives as long as the module and is unregistered in onClean.
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context().registerReceiver(mReceiver, filter);
    }

    /**
     * Tears down everything the constructor and later calls started.
     */
    @Override
    protected void onClean() {
        context().unregisterReceiver(mReceiver);
        // The scan and the reader link are released with the module.
        jsmethod_stopScan(null);
        disconnect();
    }

    /** 初始化阅读器
     *
     * 开始连接前的初始化。
     */
    public void jsmethod_init(UZModuleContext moduleContext) {

        final BluetoothManager bluetoothManager = (BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE);

        // Checked before the adapter, so a missing grant reports code 2 even on a device with
        // Bluetooth off or absent.
        final int status = context().getPackageManager()
                .checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context().getPackageName());

        if (status != PackageManager.PERMISSION_GRANTED) {
            moduleContext.error(ModuleUtils.errorObject(2, "Unauthorized"));
            return;
        }

        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    // On a repeated init the existing manager and callback are kept, and init just
                    // reports success again.
                    if (mReaderManager == null) {
                        mReaderManager = new BluetoothReaderManager();
                        // Only the two supported models are kept; any other detected reader
                        // disconnects, which also fails the pending connect with code 13.
                        mReaderManager.setOnReaderDetectionListener((BluetoothReader bluetoothReader) -> {
                            if ((bluetoothReader instanceof Acr3901us1Reader) ||
                                    (bluetoothReader instanceof Acr1255uj1Reader)) {
                                mReader = bluetoothReader;
                                setListener(mReader);
                                activateReader(mReader);
                            } else {
                                disconnect();
                            }
                        });
                        mGattCallback = new BluetoothReaderGattCallback();
                        mGattCallback.setOnConnectionStateChangeListener(
                                (final BluetoothGatt gatt, final int state, final int newState) -> {
                                    // state is the operation status and newState the link state;
                                    // only a successful status takes the connected or disconnected
                                    // branches.
                                    if (state == BluetoothGatt.GATT_SUCCESS) {
                                        if (newState == BluetoothGatt.STATE_CONNECTED) {
                                            // Detection runs on the connected GATT; mGatt is
                                            // reassigned to it here as well as in connect.
                                            mReaderManager.detectReader(gatt, mGattCallback);
                                            mGatt = gatt;
                                        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                            // The GATT is always closed, but the module is torn
                                            // down only when it is the current one, so a stale
                                            // link closing after a newer connect leaves the new
                                            // link alone.
                                            if (mGatt == gatt) disconnect();
                                            gatt.close();
                                        }
                                    } else {
                                        // A non-success status (a failed connect or a lost link)
                                        // tears the connection down like a disconnect, then fails
                                        // the pending connect.
                                        if (mGatt == gatt) disconnect();
                                        gatt.close();
                                        // Needed for a stale GATT, where disconnect was skipped;
                                        // when disconnect did run, the connect context is already
                                        // null and this does nothing.
                                        notifyConnectResult(false);
                                    }
                                });
                    }
                    //发送成功信息
                    moduleContext.success(ModuleUtils.successObject());
                    return;
                }
                moduleContext.error(ModuleUtils.errorObject(3, "PoweredOff"));
                return;
            }
        }
        // Reached when there is no Bluetooth service or no adapter.
        moduleContext.error(ModuleUtils.errorObject(1, "Unsupported"));
    }

    /** 开始扫描蓝牙阅读器，用于连接
     *
     */
    public void jsmethod_startScan(UZModuleContext moduleContext) {

        if (assertReady(moduleContext)) {
            // The device list is cleared and the context stored only when the scan actually
            // started, so a failed start keeps earlier results.
            if (mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                mBluetoothDevices.clear();
                mScanContext = moduleContext;
            } else {
                moduleContext.error(ModuleUtils.errorObject(5, "StateError"));
            }
        }
    }

    /** 停止扫描蓝牙阅读器
     *
     */
    public void jsmethod_stopScan(UZModuleContext moduleContext) {
        // Works before init too: with no adapter only the context is dropped. The argument is
        // unused, which lets onClean pass null.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mScanContext = null;
    }

    /** 连接阅读器
     * 在开始连接前，初始化阅读器成功后，连接阅读器。
     */
    public void jsmethod_connect(UZModuleContext moduleContext) {

        if (assertReady(moduleContext)) {
            // The uuid must be an address collected by a scan since the last startScan, otherwise
            // code 11 is reported.
            final String uuid = moduleContext.optString("uuid");
            final DeviceInfo deviceInfo = mBluetoothDevices.get(uuid);
            if (deviceInfo == null) {
                moduleContext.error(ModuleUtils.errorObject(11, "Can't find the peripheral"));
            } else if (mGatt != null && deviceInfo.device.equals(mGatt.getDevice())) {
                moduleContext.error(ModuleUtils.errorObject(12, "Peripheral already connected"));
            } else {
                // connect runs before the context is stored because it calls disconnect, which
                // fails any stored connect context; in this order a previous pending connect gets
                // code 13 and the new one survives.
                connect(deviceInfo.device);
                mConnectContext = moduleContext;
            }
        }
    }

    /** 断开连接阅读器
     */
    public void jsmethod_disconnect(UZModuleContext moduleContext) {
        // The passed context is never answered; only pending requests are failed by disconnect.
        disconnect();
    }

    /** 发送Escape指令
     *
     */
    public void jsmethod_transmitEscapeCommand(UZModuleContext moduleContext) {

        if (assertReader(moduleContext)) {
            final String command = moduleContext.optString("command");
            if (command != null) {
                try {
                    // Any exception from parsing the hex string is reported as code 21.
                    byte commandBuf[] = NfcUtils.hexToBytes(command);

                    // The response arrives later through the escape response listener, which
                    // answers the stored context.
                    if (!mReader.transmitEscapeCommand(commandBuf)) {
                        moduleContext.error(ModuleUtils.errorObject(22, "Transmit Error"));
                    } else {
                        mEscapeContext = moduleContext;
                    }
                } catch (Exception e) {
                    moduleContext.error(ModuleUtils.errorObject(21, "Error command to transmit"));
                }
            } else {
                moduleContext.error(ModuleUtils.errorObject(21, "No command to transmit"));
            }
        }
    }

    /** 发送apdu指令
     *
     */
    public void jsmethod_transmitApdu(UZModuleContext moduleContext) {

        if (assertReader(moduleContext)) {
            final String command = moduleContext.optString("command");
            if (command != null) {
                try {
                    // Same flow as the escape command, but answered by the APDU response listener.
                    byte commandBuf[] = NfcUtils.hexToBytes(command);

                    if (!mReader.transmitApdu(commandBuf)) {
                        moduleContext.error(ModuleUtils.errorObject(22, "Transmit Error"));
                    } else {
                        mApduContext = moduleContext;
                    }
                } catch (Exception e) {
                    moduleContext.error(ModuleUtils.errorObject(21, "Error command to transmit"));
                }
            } else {
                moduleContext.error(ModuleUtils.errorObject(21, "No command to transmit"));
            }
        }
    }

    /** 注册卡片监听
     *
     * 在调用registerTagListener后，每当检测到卡片，则触发相应事件
     */
    public void jsmethod_registerTagListener(UZModuleContext moduleContext) {
        // Only card-present events are sent, with no payload; a newer registration replaces this
        // one.
        mListenerContext = moduleContext;
    }

    public void jsmethod_removeTagListener(UZModuleContext moduleContext) {
        mListenerContext = null;
    }

    /**
     * A null context lets internal callers check readiness silently; otherwise code 5 is reported.
     */
    private boolean assertReady(final UZModuleContext moduleContext) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if (moduleContext != null)
                moduleContext.error(ModuleUtils.errorObject(5, "StateError"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * The reader appears only after detection, so transmits fail with code 6 while a link is still
     * connecting.
     */
    private boolean assertReader(final UZModuleContext moduleContext) {
        if (mReader == null) {
            if (moduleContext != null)
                moduleContext.error(ModuleUtils.errorObject(6, "NoReader"));
            return false;
        } else {
            return true;
        }
    }

    private void connect(final BluetoothDevice device) {
        // Any previous reader and GATT are released before the new connection starts, which uses
        // autoConnect. The GATT is kept from here on, so a pending connection can be disconnected.
        disconnect();
        mGatt = device.connectGatt(context(), true, mGattCallback);
    }

    /**
     * Can run repeatedly: each step checks and nulls its field, so a second call finds nothing to
     * do.
     */
    private void disconnect() {
        if (mReader != null) {
            // Listeners are detached first so late callbacks from the old reader cannot answer
            // contexts belonging to a newer connection.
            clearListener(mReader);
            mReader = null;
        }
        if (mGatt != null) {
            // Only disconnect is requested here; when the stack reports the disconnection the
            // callback closes the GATT, and because mGatt is already null it does not call
            // disconnect again.
            mGatt.disconnect();
            mGatt = null;
        }
        // Requests still waiting on the link, a pending connect included, fail now: it can no
        // longer answer them. The failure paths that disconnect rely on this.
        if (mEscapeContext != null) {
            mEscapeContext.error(ModuleUtils.errorObject(22, "Transmit Error"));
            mEscapeContext = null;
        }
        if (mApduContext != null) {
            mApduContext.error(ModuleUtils.errorObject(22, "Transmit Error"));
            mApduContext = null;
        }
        notifyConnectResult(false);
    }

    /**
     * Wires the connection chain: notifications enabled, then authentication, then connect
     * success; a failure at either step disconnects, failing the pending connect with code 13.
     */
    private void setListener(BluetoothReader reader) {

        reader.setOnEnableNotificationCompleteListener((BluetoothReader bluetoothReader, int result) -> {
            if (result == BluetoothGatt.GATT_SUCCESS) {
                // The value passed to authenticate is a fixed 32-digit hex constant, which gives
                // 16 bytes.
                reader.authenticate(NfcUtils.hexToBytes("41435231323535552D4A312041757468"));
            } else {
                disconnect();
            }
        });

        reader.setOnAuthenticationCompleteListener((BluetoothReader bluetoothReader, int result) -> {
            if (result == BluetoothGatt.GATT_SUCCESS) {
                notifyConnectResult(true);
            } else {
                disconnect();
            }
        });

        reader.setOnEscapeResponseAvailableListener(
            (BluetoothReader bluetoothReader, byte[] response, int status) -> {
                // A response arriving with no pending escape context is dropped.
                if (mEscapeContext != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mEscapeContext.success(NfcUtils.respObject(response));
                    } else {
                        mEscapeContext.error(ModuleUtils.errorObject(22, "Transmit Error"));
                    }
                    mEscapeContext = null;
                }
            });

        reader.setOnResponseApduAvailableListener(
            (BluetoothReader bluetoothReader, byte[] response, int status) -> {
                // A response arriving with no pending APDU context is dropped.
                if (mApduContext != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mApduContext.success(NfcUtils.respObject(response));
                    } else {
                        mApduContext.error(ModuleUtils.errorObject(22, "Transmit Error"));
                    }
                    mApduContext = null;
                }
            });

        reader.setOnCardStatusChangeListener(
            (BluetoothReader bluetoothReader, int state) -> {
                if (mListenerContext != null) {
                    // Card removal and other states are not reported to the script.
                    if (state == BluetoothReader.CARD_STATUS_PRESENT) {//卡片已放置
                        mListenerContext.success(null, false);
                    }
                }
            });
    }

    /**
     * Detaches all five listeners that setListener installed.
     */
    private void clearListener(BluetoothReader reader) {
        reader.setOnEnableNotificationCompleteListener(null);
        reader.setOnAuthenticationCompleteListener(null);
        reader.setOnEscapeResponseAvailableListener(null);
        reader.setOnResponseApduAvailableListener(null);
        reader.setOnCardStatusChangeListener(null);
    }

    private void activateReader(final BluetoothReader reader) {
        // For the Acr3901us1, notifications are enabled later by the bond receiver once bonding
        // completes.
        if (reader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) reader).startBonding();
        } else if (reader instanceof Acr1255uj1Reader) {
            // The Acr1255uj1 skips bonding and enters the notification and authentication chain
            // immediately.
            reader.enableNotification(true);
        }
    }

    /**
     * Does nothing when no connect is pending, so repeated failure paths answer a request at most
     * once.
     */
    private void notifyConnectResult(boolean connected) {
        if (mConnectContext != null) {
            if (connected) {
                mConnectContext.success(ModuleUtils.successObject());
            } else {
                mConnectContext.error(ModuleUtils.errorObject(13, "Connect failed"));
            }
            mConnectContext = null;
        }
    }

    /** 蓝牙广播接收
     *
     * 蓝牙配对状态改变后回调
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // Bond changes matter only for an Acr3901us1 reader, and only its own device's.
                    // BOND_BONDING is an intermediate state, and any other state, including the -1
                    // default, disconnects and fails the pending connect.
                    final BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (mReader instanceof Acr3901us1Reader && mGatt != null
                            && mGatt.getDevice().equals(device)) {
                        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        if (state == BluetoothDevice.BOND_BONDED) {
                            // Continues the same notification and authentication chain that the
                            // Acr1255uj1 starts directly in activateReader.
                            mReader.enableNotification(true);
                        } else if (state != BluetoothDevice.BOND_BONDING) {
                            disconnect();
                        }
                    }
                }
            }
        };

    /** 发现蓝牙设备
     *
     * 扫描周围状态发现蓝牙设备调用回调
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Keying by address means a repeated advertisement updates the rssi rather
                    // than adding an entry; with two devices known, a third callback for the first
                    // still sends two entries.
                    mBluetoothDevices.put(device.getAddress(), new DeviceInfo(device, rssi));
                    if (mScanContext != null) {
                        try {
                            final JSONObject resultJson = new JSONObject();
                            final JSONArray scanJson = new JSONArray();
                            // The whole accumulated list is sent on every discovery, not just the
                            // new device.
                            for (String uuid : mBluetoothDevices.keySet()) {
                                DeviceInfo info = mBluetoothDevices.get(uuid);
                                if (info != null) scanJson.put(info.json());
                            }
                            resultJson.put("peripherals", scanJson);
                            mScanContext.success(resultJson, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

    /**
     * Pairs a scanned device with the rssi from its latest advertisement.
     */
    private static class DeviceInfo {

        BluetoothDevice device;
        int rssi;

        DeviceInfo(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        /**
         * "uuid" carries the device address, and "name" is omitted when the device reports none.
         */
        JSONObject json() {
            final JSONObject json = new JSONObject();
            try {
                json.put("uuid", device.getAddress());
                json.put("rssi", rssi);
                final String name = device.getName();
                if (name != null) json.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

}

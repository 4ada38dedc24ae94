/*
 * Robolectric tests that drive AcsModule's script methods the way the engine does and play
 * Android's side through AndroidSteps. Each test gets a fresh activity with Bluetooth on and a new
 * module. Script methods are called by reflection with a JSON parameter string. The test then
 * fires adverts, GATT state changes and bond broadcasts, and checks the replies each
 * UZModuleContext has collected, reading failures by their "code". The calls must come in order:
 * init before startScan, an advert seen before connect, and the GATT link up before any transmit.
 * The reader posts its answers to the main looper, so answers appear only after the looper is
 * idled.
 */
package com.jalmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageInfo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext.Reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class AcsModuleTest {
    /**
     * Two reader addresses. In these tests the advertised name, not the address, decides how a
     * connect goes: connectErrors connects address 04 under J1's name and it behaves like J1.
     */
    private static final String J1 = "11:22:33:44:55:01";
    private static final String S1 = "11:22:33:44:55:02";
    /** The status of a link lost to a supervision timeout. */
    private static final int GATT_CONN_TIMEOUT = 8;

    /**
     * Rebuilt for every test by engineStarts, so no state carries over between tests.
     */
    private Activity activity;
    private BluetoothAdapter adapter;
    private AcsModule module;

    @Before
    public void engineStarts() {
        // setup() takes the activity through create, start and resume, so it can serve as a
        // context and as the webview's host.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without an enabled adapter, init answers code 3, as the first test shows.
        adapter = AndroidSteps.bluetoothOn(activity);
        module = new AcsModule(new UZWebView(activity));
    }

    /** Calls jsmethod_NAME with the script's parameters, as the engine does. */
    private UZModuleContext call(String name, String params) throws Exception {
        UZModuleContext context = new UZModuleContext(params);
        // The method is looked up by its exact name. A misspelt name throws NoSuchMethodException,
        // and an exception inside the module comes back wrapped in InvocationTargetException.
        AcsModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        return context;
    }

    private static int errorCode(UZModuleContext context) throws Exception {
        // Takes the newest reply, so a context that replied before still yields its latest
        // failure. A context with no replies at all throws IndexOutOfBoundsException here.
        Reply reply = context.replies().get(context.replies().size() - 1);
        assertFalse(reply.toString(), reply.success);
        return reply.data.getInt("code");
    }

    private void init() throws Exception {
        UZModuleContext context = call("init", "{}");
        // Only the first reply is checked, because the context is used once and then dropped.
        assertTrue(context.replies().get(0).toString(), context.replies().get(0).success);
    }

    /** Init, a scan that sees the reader, and connect to it; the GATT link is up once back. */
    private UZModuleContext connectTo(String address, String name) throws Exception {
        init();
        // The scan must be running before the advert, or AndroidSteps.advert finds no
        // LeScanCallback to feed and connect later fails with 11, as for an address never seen.
        call("startScan", "{}");
        BluetoothDevice device = AndroidSteps.advert(adapter, address, name, -60);
        UZModuleContext connect = call("connect", "{\"uuid\":\"" + address + "\"}");
        // For the reader at S1, the returned context stays empty at this point, because that
        // connect also waits for a bond.
        AndroidSteps.gattChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        return connect;
    }

    @Test
    public void initAnswersByPermissionAndAdapterState() throws Exception {
        init();

        // The failures pile up, so each step also shows which check wins. With Bluetooth disabled
        // the answer is 3. Once it is also unsupported the answer is 1, and once the coarse
        // location permission is also gone it is 2.
        shadowOf(adapter).setEnabled(false);
        assertEquals(3, errorCode(call("init", "{}")));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(1, errorCode(call("init", "{}")));

        // Edits the package info Robolectric holds in place, so the module sees coarse location as
        // no longer requested.
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        List<String> permissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        permissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
        info.requestedPermissions = permissions.toArray(new String[0]);
        assertEquals(2, errorCode(call("init", "{}")));
    }

    @Test
    public void scanResendsEveryPeripheralWithItsNewestRssi() throws Exception {
        init();
        UZModuleContext scan = call("startScan", "{}");
        // Every advert gives the scan context one more reply carrying the whole list. The third
        // advert repeats J1 with -50, so the list stays at two entries and J1's rssi becomes -50
        // instead of -70.
        AndroidSteps.advert(adapter, J1, "ACR1255U-J1", -70);
        AndroidSteps.advert(adapter, S1, "ACR3901U-S1", -80);
        AndroidSteps.advert(adapter, J1, "ACR1255U-J1", -50);
        assertEquals(3, scan.replies().size());
        JSONArray peripherals = scan.replies().get(2).data.getJSONArray("peripherals");
        assertEquals(2, peripherals.length());
        // The order of the peripherals is not assumed, so J1 is looked up by its uuid.
        for (int i = 0; i < peripherals.length(); i++) {
            if (peripherals.getJSONObject(i).getString("uuid").equals(J1)) {
                assertEquals(-50, peripherals.getJSONObject(i).getInt("rssi"));
                assertEquals("ACR1255U-J1", peripherals.getJSONObject(i).getString("name"));
            }
        }

        call("stopScan", "{}");
        // stopScan must unregister the callback that startScan registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectsToAnAcr1255Reader() throws Exception {
        UZModuleContext connect = connectTo(J1, "ACR1255U-J1");
        // Exactly one success reply, and nothing more once the link is up.
        assertEquals("[success {\"success\":true}]", connect.replies().toString());

        call("disconnect", "{}");
        // After disconnect there is no reader, so a transmit answers 6.
        assertEquals(6, errorCode(call("transmitApdu", "{\"command\":\"00\"}")));
    }

    @Test
    public void connectsToAnAcr3901ReaderOnceBonded() throws Exception {
        UZModuleContext connect = connectTo(S1, "ACR3901U-S1");
        // The link is up, but the reader at S1 gives no reply until Android broadcasts that it is
        // bonded.
        assertTrue(connect.replies().isEmpty());
        AndroidSteps.bondState(activity, adapter.getRemoteDevice(S1), BluetoothDevice.BOND_BONDED);
        assertEquals("[success {\"success\":true}]", connect.replies().toString());
    }

    @Test
    public void aPendingConnectKeepsOneLinkAndFailsOnDisconnect() throws Exception {
        init();
        call("startScan", "{}");
        BluetoothDevice device = AndroidSteps.advert(adapter, J1, "ACR1255U-J1", -60);
        UZModuleContext connect = call("connect", "{\"uuid\":\"" + J1 + "\"}");
        // A second connect while the first is still pending answers 12, and no second
        // BluetoothGatt is opened.
        assertEquals(12, errorCode(call("connect", "{\"uuid\":\"" + J1 + "\"}")));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());

        call("disconnect", "{}");
        // Disconnect ends the pending connect with a failure, code 13.
        assertEquals(13, errorCode(connect));
    }

    @Test
    public void aLostLinkIsClosedAndFailsTheWaitingApdu() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(J1);
        connectTo(J1, "ACR1255U-J1");
        // The reader's answer is posted but not yet run when the link drops. gattChange delivers
        // the disconnect before idling, so the APDU's last reply must be the failure 22 and not a
        // late success.
        UZModuleContext apdu = call("transmitApdu", "{\"command\":\"ffca000000\"}");
        BluetoothGatt lost = AndroidSteps.gattChange(device, GATT_CONN_TIMEOUT,
                BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(22, errorCode(apdu));
        assertTrue(shadowOf(lost).isClosed());
        // The lost GATT is closed and the reader dropped, so later transmits answer 6.
        assertEquals(6, errorCode(call("transmitApdu", "{\"command\":\"00\"}")));

        // Reconnecting needs no new scan: the module still knows the address from the earlier
        // advert.
        UZModuleContext again = call("connect", "{\"uuid\":\"" + J1 + "\"}");
        AndroidSteps.gattChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        assertEquals("[success {\"success\":true}]", again.replies().toString());
    }

    @Test
    public void escapeCommandsAndApdusAreAnswered() throws Exception {
        connectTo(J1, "ACR1255U-J1");
        UZModuleContext escape = call("transmitEscapeCommand", "{\"command\":\"E000004804\"}");
        UZModuleContext apdu = call("transmitApdu", "{\"command\":\"ffca000000\"}");
        // Both commands are sent before the looper runs. Both answers arrive on idle, each on its
        // own context.
        AndroidSteps.idle();
        assertEquals("[success {\"resp\":\"E000004804\"}]", escape.replies().toString());
        // The stub echoes the APDU and adds 90 00. The lowercase "ffca000000" comes back as
        // uppercase hex "FFCA000000" followed by "9000".
        assertEquals("[success {\"resp\":\"FFCA0000009000\"}]", apdu.replies().toString());
    }

    @Test
    public void tagListenerHearsEachCardPlacedUntilRemoved() throws Exception {
        // The listener is registered before init and connect, and it is still honoured once a
        // reader is up. Its reply comes from the card-present status the reader reports after
        // notifications are on.
        UZModuleContext listener = call("registerTagListener", "{}");
        connectTo(J1, "ACR1255U-J1");
        assertEquals("[success null]", listener.replies().toString());

        call("removeTagListener", "{}");
        call("disconnect", "{}");
        call("connect", "{\"uuid\":\"" + J1 + "\"}");
        AndroidSteps.gattChange(adapter.getRemoteDevice(J1), BluetoothGatt.GATT_SUCCESS,
                BluetoothGatt.STATE_CONNECTED);
        // After removeTagListener, reconnecting leaves the listener's single earlier reply as its
        // only one.
        assertEquals(1, listener.replies().size());
    }

    @Test
    public void onCleanReleasesTheScanTheReaderAndTheBondReceiver() throws Exception {
        // Leaves a scan running and an S1 connect waiting on a bond broadcast.
        UZModuleContext connect = connectTo(S1, "ACR3901U-S1");
        module.onClean();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(13, errorCode(connect));
        // The S1 connect had registered a bond-state receiver on the application, and onClean must
        // unregister it.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void stateAndReaderErrors() throws Exception {
        // Before init, startScan and connect both answer 5. With no reader, a transmit answers 6.
        assertEquals(5, errorCode(call("startScan", "{}")));
        assertEquals(5, errorCode(call("connect", "{\"uuid\":\"" + J1 + "\"}")));
        assertEquals(6, errorCode(call("transmitEscapeCommand", "{\"command\":\"00\"}")));
    }

    @Test
    public void connectErrors() throws Exception {
        connectTo(J1, "ACR1255U-J1");
        // An address no advert has shown answers 11. Connecting again to the address already
        // connected answers 12.
        assertEquals(11, errorCode(call("connect", "{\"uuid\":\"11:22:33:44:55:99\"}")));
        assertEquals(12, errorCode(call("connect", "{\"uuid\":\"" + J1 + "\"}")));

        // Connects while J1's link is up. The failure 13 for the "OTHER-READER" name arrives only
        // once the link is up and the looper has run.
        UZModuleContext otherReader = connectTo("11:22:33:44:55:03", "OTHER-READER");
        AndroidSteps.idle();
        assertEquals(13, errorCode(otherReader));

        call("startScan", "{}");
        BluetoothDevice device = AndroidSteps.advert(adapter, "11:22:33:44:55:04", "ACR1255U-J1", -60);
        UZModuleContext gattFailed = call("connect", "{\"uuid\":\"11:22:33:44:55:04\"}");
        // A link reported with GATT_FAILURE fails its connect with 13.
        AndroidSteps.gattChange(device, BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_CONNECTED);
        assertEquals(13, errorCode(gattFailed));

        UZModuleContext unbonded = connectTo(S1, "ACR3901U-S1");
        // A bond that ends in BOND_NONE fails the waiting S1 connect with 13.
        AndroidSteps.bondState(activity, adapter.getRemoteDevice(S1), BluetoothDevice.BOND_NONE);
        assertEquals(13, errorCode(unbonded));
    }

    @Test
    public void transmitRejectsAMissingOrNonHexCommand() throws Exception {
        connectTo(J1, "ACR1255U-J1");
        // A missing command and a command with a non-hex character both answer 21, for either
        // transmit method.
        assertEquals(21, errorCode(call("transmitApdu", "{}")));
        assertEquals(21, errorCode(call("transmitEscapeCommand", "{\"command\":\"0Z\"}")));
    }
}

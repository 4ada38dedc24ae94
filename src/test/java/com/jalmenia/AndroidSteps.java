/*
 * Helpers that do for the modules what a device's Android would do and Robolectric does not,
 * working only through its shadows: binding NfcService, switching NFC and Bluetooth on,
 * foreground-dispatching a tag, feeding BLE adverts, firing GATT state changes and bond
 * broadcasts, and running the main looper. The helpers keep no state of their own. Each step
 * reaches only the callbacks already registered, so callers must first start a scan, connect or
 * enable dispatch. Most steps end by idling the main looper, so that work the module or the reader
 * posted has run before the caller checks replies.
 */
package com.jalmenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;

/**
 * What Android does for the module and Robolectric leaves undone, played through its shadows.
 * Shared by the tests and the example.
 */
final class AndroidSteps {
    private AndroidSteps() {
    }

    /** Robolectric creates no bound service by itself: hands NfcService's binder over. */
    static NfcService bindableNfcService(Context context) {
        // Must run before the delegate binds, so that its bindService receives this service's
        // binder.
        NfcService service = Robolectric.setupService(NfcService.class);
        ComponentName name = new ComponentName(context, NfcService.class);
        // Maps the component name to the binder; Robolectric then hands this binder to whatever
        // binds that component.
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(context, NfcService.class)));
        return service;
    }

    static void nfcOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Only the enabled flag is turned off later by NfcModuleTest, to get NFC_DISABLED.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /**
     * Foreground dispatch: sends the PendingIntent that the adapter recorded, filled in with the
     * tag, and hands the service intent it starts to the service, as Android would.
     */
    static void bringTag(Activity activity, NfcService service, Tag tag) throws Exception {
        // Fills in the extras a tech-discovered dispatch carries: the tag and its id.
        Intent extras = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        // Binding the service recorded a start of its own: the next one is the tag's.
        shadowOf(activity.getApplication()).clearStartedServices();
        // getIntent() is the PendingIntent that enableForegroundDispatch recorded, so the delegate
        // must have reached onActivityResume first. Sending it with the extras records a start of
        // the service that the intent targets.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent().send(activity, 0, extras);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric only records the start, so onStartCommand is called by hand with flags 0 and
        // start id 1.
        service.onStartCommand(started, 0, 1);
    }

    static BluetoothAdapter bluetoothOn(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** One advert from a named device, fed to every LeScanCallback registered. */
    static BluetoothDevice advert(BluetoothAdapter adapter, String address, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name is set on the shadow because the module reads the name the advert reports.
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // The scan record is empty. With no scan running the loop does nothing, and the device
            // is still returned.
            callback.onLeScan(device, rssi, new byte[0]);
        }
        return device;
    }

    /** The device's newest GATT link reports the state (STATE_CONNECTED: it comes up). */
    static BluetoothGatt gattChange(BluetoothDevice device, int status, int newState) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest link is taken, so after a reconnect the event reaches the fresh GATT and not
        // the closed one. A device that never had connectGatt called throws here.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The callback runs on the test thread. Then idle() runs what the module posted, including
        // the reader's answers.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, newState);
        idle();
        return gatt;
    }

    static void bondState(Context context, BluetoothDevice device, int state) {
        // Registered receivers get the broadcast only through the main looper, hence the idle that
        // follows.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    /**
     * Robolectric's own shadows of the tag technologies never reach the tag. These empty ones,
     * named in robolectric.properties, take their place, so that Android's own code talks to the
     * tag's service as on a device.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class RealTagTechnology {
    }

    @Implements(className = "android.nfc.tech.IsoDep", isInAndroidSdk = false)
    public static class RealIsoDep {
    }

    /** Runs what is posted to the main looper: bound services, broadcasts, the reader's answers. */
    static void idle() {
        // Runs everything due on the main looper now, including tasks posted while it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the context's replies given on another thread (tag I/O), up to five seconds. */
    static List<UZModuleContext.Reply> awaitReplies(UZModuleContext context, int count)
            throws InterruptedException {
        // Polls every 10 ms, at most 500 times, which is about five seconds. It stops as soon as
        // count replies are there and otherwise returns what has arrived, so callers must check
        // the size.
        for (int i = 0; i < 500 && context.replies().size() < count; i++) {
            Thread.sleep(10);
        }
        return context.replies();
    }
}

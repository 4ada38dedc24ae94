/*
 * A single Robolectric test that runs NfcModule and AcsModule through every script method in a
 * fixed order and prints each call and each reply, asserting nothing. Setup matches NfcModuleTest:
 * the service binder is registered before the delegate binds, NFC and Bluetooth are switched on,
 * and the delegate goes through create and resume. The looper is then idled so the binding
 * completes. Three parallel lists, indexed by call, remember each context and how many of its
 * replies have been printed. That lets report() print late replies as they arrive, such as
 * listener hits, scan updates and reader answers, under the call that asked for them.
 */
package com.jalmenia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.nfc.tech.TagTechnology;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import nfcstub.StubTag;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The module's start: plays the engine for one pass over every script method, printing each call
 * and each reply as it comes back. Android's part is done by AndroidSteps. Run it with
 * mvn -B test -Dtest=ModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    /**
     * The message as the JSON array jsonToMessage reads: one record with its fields in hex.
     */
    private static final String TEXT = "[{\"tnf\":1,\"type\":\"54\",\"id\":\"\",\"payload\":\"02656E48656C6C6F\"}]";

    /**
     * mNames, mContexts and mPrinted grow together, one entry per call, and index i in each refers
     * to the same call.
     */
    private final List<String> mNames = new ArrayList<>();
    private final List<UZModuleContext> mContexts = new ArrayList<>();
    private final List<Integer> mPrinted = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NfcService service = AndroidSteps.bindableNfcService(activity);
        AndroidSteps.nfcOn(activity);
        BluetoothAdapter adapter = AndroidSteps.bluetoothOn(activity);
        AppInfo info = new AppInfo();
        NfcDelegate delegate = new NfcDelegate();
        // Application create, then activity create and resume, the order the engine uses. Resume
        // enables the foreground dispatch that bringTag sends through.
        delegate.onApplicationCreate(activity.getApplication(), info);
        delegate.onActivityCreate(activity, info);
        delegate.onActivityResume(activity, info);
        // The service connection is delivered through the looper, so the binding completes only
        // here.
        AndroidSteps.idle();
        UZWebView webView = new UZWebView(activity);
        NfcModule nfc = new NfcModule(webView);
        AcsModule acs = new AcsModule(webView);

        call(nfc, "getNfcStatus_sync", "{}");
        call(nfc, "showNfcSetting_sync", "{}");
        call(nfc, "setFilter", "{\"mimeTypes\":[\"text/plain\"],\"techList\":[\"NfcA\",\"Ndef\"]}");
        call(nfc, "registerListener", "{}");
        System.out.println("(a tag with one text record comes near)");
        // The arguments are the id bytes, the techs, the message, the capacity (128) and whether
        // the tag is writable.
        StubTag tag = new StubTag(new byte[] {0x04, 0x7F, 0x21, 0x5A}, new int[] {TagTechnology.NFC_A,
                TagTechnology.NDEF}, NfcUtils.jsonToMessage(new JSONArray(TEXT)), 128, true);
        // discover() gives the Tag that the dispatch intent carries to the service.
        AndroidSteps.bringTag(activity, service, tag.discover());
        report();
        call(nfc, "readTag_sync", "{}");
        // Tag I/O answers on a thread of its own.
        AndroidSteps.awaitReplies(call(nfc, "writeTag", "{\"message\":" + TEXT.replace("48656C6C6F", "4279") + "}"), 1);
        report();
        AndroidSteps.awaitReplies(call(nfc, "transceive", "{\"tech\":\"NfcA\",\"commands\":[\"3004\",\"3008\"]}"), 1);
        report();
        call(nfc, "removeListener", "{}");

        call(acs, "init", "{}");
        call(acs, "startScan", "{}");
        System.out.println("(an ACR1255U-J1 reader advertises)");
        // Must follow startScan, because the advert reaches only a registered LeScanCallback.
        BluetoothDevice reader = AndroidSteps.advert(adapter, "11:22:33:44:55:66", "ACR1255U-J1", -58);
        report();
        call(acs, "stopScan", "{}");
        // The tag listener is registered before connect, so it hears the card the reader reports
        // once notifications are on.
        call(acs, "registerTagListener", "{}");
        call(acs, "connect", "{\"uuid\":\"11:22:33:44:55:66\"}");
        System.out.println("(the reader's GATT link comes up)");
        AndroidSteps.gattChange(reader, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        report();
        // The answers are posted to the looper. The report() inside call() idles it, so each
        // answer prints right after its call.
        call(acs, "transmitEscapeCommand", "{\"command\":\"E000004804\"}");
        call(acs, "transmitApdu", "{\"command\":\"FFCA000000\"}");
        call(acs, "removeTagListener", "{}");
        call(acs, "disconnect", "{}");

        delegate.onActivityPause(activity, info);
        delegate.onActivityFinish(activity, info);
        // Releases the scan, the reader and any receiver the reader module holds.
        acs.onClean();
        System.out.println("(engine stopped)");
    }

    /** Calls jsmethod_NAME as the engine does, printing the call and what comes back. */
    private UZModuleContext call(UZModule module, String name, String params) throws Exception {
        System.out.println("-> " + module.getClass().getSimpleName() + "." + name + " " + params);
        UZModuleContext context = new UZModuleContext(params);
        // The method is looked up on the module's runtime class, so one helper serves both
        // modules.
        Object result = module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class)
                .invoke(module, context);
        // Only the _sync methods return a value. The asynchronous ones give null and answer
        // through the context.
        if (result != null) {
            System.out.println("   <- " + name + ": " + result);
        }
        mNames.add(name);
        mContexts.add(context);
        // A new call starts with nothing printed. The report() that follows prints any replies
        // given during the call itself.
        mPrinted.add(0);
        report();
        return context;
    }

    /** Prints every reply not yet printed, under the name of the call it answers. */
    private void report() {
        // Idling first lets posted answers land before the replies are counted.
        AndroidSteps.idle();
        for (int i = 0; i < mContexts.size(); i++) {
            List<UZModuleContext.Reply> replies = mContexts.get(i).replies();
            // For example, with mPrinted at 1 and three replies, this prints replies 1 and 2 and
            // then stores 3.
            for (int n = mPrinted.get(i); n < replies.size(); n++) {
                System.out.println("   <- " + mNames.get(i) + ": " + replies.get(n));
            }
            mPrinted.set(i, replies.size());
        }
    }
}

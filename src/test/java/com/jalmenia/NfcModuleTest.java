/*
 * Robolectric tests for NfcModule working together with NfcDelegate and NfcService. Each test
 * starts the delegate through resume, so foreground dispatch is on and the service is bound. Tags
 * are StubTags, brought into the field through AndroidSteps.bringTag, which runs the service's
 * onStartCommand the way Android would. Script methods are called by reflection. The _sync methods
 * return their value directly. The others answer on the context, sometimes from another thread, so
 * awaitOne waits up to five seconds and expects exactly one reply. Failures are read from that
 * reply's "code".
 */
package com.jalmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext.Reply;

import java.util.List;

import nfcstub.StubTag;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcModuleTest {
    private static final String TEXT = "[{\"tnf\":1,\"type\":\"54\",\"id\":\"\",\"payload\":\"02656E4869\"}]";
    private static final String WRITE_TEXT = "{\"message\":" + TEXT + "}";
    /**
     * The order of the techs carries through: a listener reply lists them as "NfcA", "IsoDep",
     * "Ndef".
     */
    private static final int[] NDEF_TAG = {TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF};

    private Activity activity;
    private NfcService service;
    private NfcDelegate delegate;
    private NfcModule module;
    /**
     * The same AppInfo goes to every lifecycle call of the delegate.
     */
    private final AppInfo info = new AppInfo();

    @Before
    public void engineStarts() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set up before the delegate is created, so the delegate's bind receives this service's
        // binder.
        service = AndroidSteps.bindableNfcService(activity);
        AndroidSteps.nfcOn(activity);
        delegate = new NfcDelegate();
        delegate.onApplicationCreate(activity.getApplication(), info);
        delegate.onActivityCreate(activity, info);
        delegate.onActivityResume(activity, info);
        // Completes the service binding, which is delivered through the main looper.
        AndroidSteps.idle();
        module = new NfcModule(new UZWebView(activity));
    }

    /** Calls jsmethod_NAME with the script's parameters, as the engine does. */
    private UZModuleContext call(String name, String params) throws Exception {
        UZModuleContext context = new UZModuleContext(params);
        NfcModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        return context;
    }

    private String sync(String name) throws Exception {
        UZModuleContext context = new UZModuleContext("{}");
        // Returns the method's return value as a string, such as "NFC_OK", "true", "false" or tag
        // JSON. A method that returned null would throw NullPointerException here.
        return NfcModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context).toString();
    }

    /** A tag with these techs and this message comes into the field. */
    private StubTag bring(int[] techs, String message, int capacity, boolean writable) throws Exception {
        // The id bytes 0x04 and 0xA1 read back as "04A1". A null message gives a tag with no NDEF
        // message.
        StubTag tag = new StubTag(new byte[] {0x04, (byte) 0xA1}, techs,
                message == null ? null : NfcUtils.jsonToMessage(new JSONArray(message)), capacity, writable);
        AndroidSteps.bringTag(activity, service, tag.discover());
        return tag;
    }

    private ShadowNfcAdapter adapter() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    private static Reply awaitOne(UZModuleContext context) throws InterruptedException {
        // Waits because tag I/O answers on its own thread. Asserting exactly one reply also
        // catches a duplicate.
        List<Reply> replies = AndroidSteps.awaitReplies(context, 1);
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    private static int errorCode(UZModuleContext context) throws Exception {
        Reply reply = awaitOne(context);
        assertFalse(reply.toString(), reply.success);
        return reply.data.getInt("code");
    }

    @Test
    public void nfcStatusFollowsTheAdapter() throws Exception {
        assertEquals("NFC_OK", sync("getNfcStatus_sync"));
        adapter().setEnabled(false);
        assertEquals("NFC_DISABLED", sync("getNfcStatus_sync"));
        // Hardware is removed while the adapter is still disabled, so NO_NFC wins over
        // NFC_DISABLED.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("NO_NFC", sync("getNfcStatus_sync"));
    }

    @Test
    public void showNfcSettingStartsTheSettingsScreen() throws Exception {
        assertEquals("true", sync("showNfcSetting_sync"));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void setFilterRestartsDispatchWithTheNewFiltersAndKeepsThemOnError() throws Exception {
        assertTrue(awaitOne(call("setFilter", "{\"mimeTypes\":[\"text/plain\"],\"techList\":[\"IsoDep\",\"NfcA\"]}")).success);
        // Each techList entry becomes a tech list of its own, in the given order, so the second
        // list starts with NfcA.
        assertEquals(2, adapter().getFilters().length);
        assertEquals("android.nfc.tech.NfcA", adapter().getTechLists()[1][0]);
        // setFilter restarts dispatch, which means it must disable it for the activity first.
        assertSame(activity, adapter().getDisabledActivity());

        // An unknown tech name and a MIME type without a subtype both answer 1.
        assertEquals(1, errorCode(call("setFilter", "{\"techList\":[\"Nothing\"]}")));
        assertEquals(1, errorCode(call("setFilter", "{\"mimeTypes\":[\"text\"]}")));
        // Resuming again shows the failed calls left the earlier two filters in place.
        delegate.onActivityResume(activity, info);
        assertEquals(2, adapter().getFilters().length);
    }

    @Test
    public void listenerGetsEveryTagUntilRemoved() throws Exception {
        UZModuleContext listener = call("registerListener", "{}");
        bring(NDEF_TAG, TEXT, 64, true);
        JSONObject json = awaitOne(listener).data;
        assertEquals("04A1", json.getString("id"));
        assertEquals("[\"NfcA\",\"IsoDep\",\"Ndef\"]", json.getJSONArray("tech").toString());
        assertEquals(new JSONArray(TEXT).toString(), json.getJSONArray("message").toString());

        call("removeListener", "{}");
        // After removeListener, bringing a tag adds no reply to the listener's context.
        bring(NDEF_TAG, TEXT, 64, true);
        assertEquals(1, listener.replies().size());
    }

    @Test
    public void readTagGivesTheCurrentTagOrFalse() throws Exception {
        // With no tag seen yet, readTag_sync returns false.
        assertEquals("false", sync("readTag_sync"));
        bring(NDEF_TAG, TEXT, 64, true);
        JSONObject json = new JSONObject(sync("readTag_sync"));
        assertEquals("04A1", json.getString("id"));
        assertEquals(new JSONArray(TEXT).toString(), json.getJSONArray("message").toString());
    }

    @Test
    public void writtenTagReadsBackThroughReadTagAndTheListener() throws Exception {
        StubTag tag = bring(NDEF_TAG, null, 64, true);
        Reply written = awaitOne(call("writeTag", WRITE_TEXT));
        assertTrue(written.toString(), written.success);

        UZModuleContext listener = call("registerListener", "{}");
        // The same StubTag is discovered again, so it carries what writeTag stored. Both the
        // listener and readTag_sync see the written message.
        AndroidSteps.bringTag(activity, service, tag.discover());
        assertEquals(new JSONArray(TEXT).toString(), awaitOne(listener).data.getJSONArray("message").toString());
        assertEquals(new JSONArray(TEXT).toString(), new JSONObject(sync("readTag_sync")).getJSONArray("message").toString());
    }

    @Test
    public void writeTagFormatsAnNdefFormatableTag() throws Exception {
        // A tag that can only be NDEF-formatted is formatted and written in one writeTag call.
        StubTag tag = bring(new int[] {TagTechnology.NFC_A, TagTechnology.NDEF_FORMATABLE}, null, 64, true);
        assertTrue(awaitOne(call("writeTag", WRITE_TEXT)).success);

        AndroidSteps.bringTag(activity, service, tag.discover());
        JSONObject read = new JSONObject(sync("readTag_sync"));
        // Once rediscovered, the tag lists Ndef in place of NdefFormatable.
        assertEquals("[\"NfcA\",\"Ndef\"]", read.getJSONArray("tech").toString());
        assertEquals(new JSONArray(TEXT).toString(), read.getJSONArray("message").toString());
    }

    @Test
    public void writeTagErrors() throws Exception {
        // The checks run in this order. With no tag the answer is 11. A tag with neither Ndef nor
        // NdefFormatable gives 12, a read-only tag gives 13, and a capacity of 8 that is too small
        // for the message gives 14.
        assertEquals(11, errorCode(call("writeTag", WRITE_TEXT)));
        bring(new int[] {TagTechnology.NFC_A}, null, 0, true);
        assertEquals(12, errorCode(call("writeTag", WRITE_TEXT)));
        bring(NDEF_TAG, TEXT, 64, false);
        assertEquals(13, errorCode(call("writeTag", WRITE_TEXT)));
        bring(NDEF_TAG, null, 8, true);
        assertEquals(14, errorCode(call("writeTag", WRITE_TEXT)));
        // A record without type, id and payload gives no message (NfcUtilsTest shows that null),
        // which answers 1 even with a tag present.
        assertEquals(1, errorCode(call("writeTag", "{\"message\":[{\"tnf\":1}]}")));
    }

    @Test
    public void transceiveAnswersEachCommandInOrder() throws Exception {
        bring(NDEF_TAG, TEXT, 64, true);
        Reply reply = awaitOne(call("transceive", "{\"tech\":\"IsoDep\",\"commands\":[\"00A40400\",\"80CA9F7F00\"]}"));
        assertTrue(reply.toString(), reply.success);
        // The responses come back in command order, each being its command followed by 9000.
        assertEquals("[\"00A404009000\",\"80CA9F7F009000\"]", reply.data.getJSONArray("responses").toString());
    }

    @Test
    public void transceiveErrors() throws Exception {
        // With no tag the answer is 21. A tech the tag lacks (NfcB) gives 22, and Ndef, which has
        // no transceive, gives 23.
        assertEquals(21, errorCode(call("transceive", "{\"tech\":\"IsoDep\",\"commands\":[\"00\"]}")));
        bring(NDEF_TAG, TEXT, 64, true);
        assertEquals(22, errorCode(call("transceive", "{\"tech\":\"NfcB\",\"commands\":[\"00\"]}")));
        assertEquals(23, errorCode(call("transceive", "{\"tech\":\"Ndef\",\"commands\":[\"00\"]}")));
    }

    @Test
    public void lifecycleDrivesDispatchAndTheServiceBinding() throws Exception {
        Intent target = shadowOf(adapter().getIntent()).getSavedIntent();
        // The PendingIntent given to the adapter targets NfcService.
        assertEquals(NfcService.class.getName(), target.getComponent().getClassName());
        assertSame(activity, adapter().getEnabledActivity());

        delegate.onActivityPause(activity, info);
        assertSame(activity, adapter().getDisabledActivity());

        delegate.onActivityFinish(activity, info);
        // Finishing the activity unbinds the service exactly once.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}

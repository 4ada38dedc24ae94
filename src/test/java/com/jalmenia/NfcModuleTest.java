package com.jalmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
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
    private static final int[] NDEF_TAG = {TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF};

    private Activity activity;
    private NfcService service;
    private NfcDelegate delegate;
    private NfcModule module;
    private final AppInfo info = new AppInfo();

    @Before
    public void engineStarts() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = AndroidSteps.bindableNfcService(activity);
        AndroidSteps.nfcOn(activity);
        delegate = new NfcDelegate();
        delegate.onApplicationCreate(activity.getApplication(), info);
        delegate.onActivityCreate(activity, info);
        delegate.onActivityResume(activity, info);
        AndroidSteps.idle();
        module = new NfcModule(new UZWebView(activity));
    }

    private static UZModuleContext call(String params) throws Exception {
        return new UZModuleContext(params);
    }

    private static StubTag tag(int[] techs, String message, int capacity, boolean writable)
            throws Exception {
        return new StubTag(new byte[] {0x04, (byte) 0xA1}, techs,
                message == null ? null : NfcUtils.jsonToMessage(new JSONArray(message)), capacity, writable);
    }

    private ShadowNfcAdapter adapter() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    private static Reply awaitOne(UZModuleContext context) throws InterruptedException {
        List<Reply> replies = AndroidSteps.awaitReplies(context, 1);
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    private static int errorCode(UZModuleContext context) throws Exception {
        Reply reply = awaitOne(context);
        assertTrue(reply.toString(), !reply.success);
        return reply.data.getInt("code");
    }

    // N1
    @Test
    public void nfcStatusFollowsTheAdapter() throws Exception {
        assertEquals("NFC_OK", module.jsmethod_getNfcStatus_sync(call("{}")).toString());
        adapter().setEnabled(false);
        assertEquals("NFC_DISABLED", module.jsmethod_getNfcStatus_sync(call("{}")).toString());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("NO_NFC", module.jsmethod_getNfcStatus_sync(call("{}")).toString());
    }

    // N2
    @Test
    public void showNfcSettingStartsTheSettingsScreen() throws Exception {
        assertEquals("true", module.jsmethod_showNfcSetting_sync(call("{}")).toString());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // N3
    @Test
    public void setFilterRestartsDispatchWithTheNewFiltersAndKeepsThemOnError() throws Exception {
        UZModuleContext ok = call("{\"mimeTypes\":[\"text/plain\"],\"techList\":[\"IsoDep\",\"NfcA\"]}");
        module.jsmethod_setFilter(ok);
        assertTrue(awaitOne(ok).success);
        assertEquals(2, adapter().getFilters().length);
        assertEquals("android.nfc.tech.NfcA", adapter().getTechLists()[1][0]);
        assertSame(activity, adapter().getDisabledActivity());

        UZModuleContext badTech = call("{\"techList\":[\"Nothing\"]}");
        module.jsmethod_setFilter(badTech);
        assertEquals(1, errorCode(badTech));
        UZModuleContext badMime = call("{\"mimeTypes\":[\"text\"]}");
        module.jsmethod_setFilter(badMime);
        assertEquals(1, errorCode(badMime));
        delegate.onActivityResume(activity, info);
        assertEquals(2, adapter().getFilters().length);
    }

    // N4
    @Test
    public void listenerGetsEveryTagUntilRemoved() throws Exception {
        UZModuleContext listener = call("{}");
        module.jsmethod_registerListener(listener);
        AndroidSteps.bringTag(activity, service, tag(NDEF_TAG, TEXT, 64, true).discover());
        JSONObject json = awaitOne(listener).data;
        assertEquals("04A1", json.getString("id"));
        assertEquals("[\"NfcA\",\"IsoDep\",\"Ndef\"]", json.getJSONArray("tech").toString());
        assertEquals("02656E4869", json.getJSONArray("message").getJSONObject(0).getString("payload"));

        module.jsmethod_removeListener(call("{}"));
        AndroidSteps.bringTag(activity, service, tag(NDEF_TAG, TEXT, 64, true).discover());
        assertEquals(1, listener.replies().size());
    }

    // N5
    @Test
    public void readTagGivesTheCurrentTagOrFalse() throws Exception {
        assertEquals("false", module.jsmethod_readTag_sync(call("{}")).toString());
        AndroidSteps.bringTag(activity, service, tag(NDEF_TAG, TEXT, 64, true).discover());
        JSONObject json = new JSONObject(module.jsmethod_readTag_sync(call("{}")).toString());
        assertEquals("04A1", json.getString("id"));
        assertEquals(new JSONArray(TEXT).toString(), json.getJSONArray("message").toString());
    }

    // N6
    @Test
    public void writtenTagReadsBackThroughReadTagAndTheListener() throws Exception {
        StubTag stub = tag(NDEF_TAG, null, 64, true);
        AndroidSteps.bringTag(activity, service, stub.discover());
        UZModuleContext write = call("{\"message\":" + TEXT + "}");
        module.jsmethod_writeTag(write);
        assertTrue(awaitOne(write).toString(), write.replies().get(0).success);

        UZModuleContext listener = call("{}");
        module.jsmethod_registerListener(listener);
        AndroidSteps.bringTag(activity, service, stub.discover());
        assertEquals(new JSONArray(TEXT).toString(), awaitOne(listener).data.getJSONArray("message").toString());
        JSONObject read = new JSONObject(module.jsmethod_readTag_sync(call("{}")).toString());
        assertEquals(new JSONArray(TEXT).toString(), read.getJSONArray("message").toString());
    }

    @Test
    public void writeTagFormatsAnNdefFormatableTag() throws Exception {
        StubTag stub = tag(new int[] {TagTechnology.NFC_A, TagTechnology.NDEF_FORMATABLE}, null, 64, true);
        AndroidSteps.bringTag(activity, service, stub.discover());
        UZModuleContext write = call("{\"message\":" + TEXT + "}");
        module.jsmethod_writeTag(write);
        assertTrue(awaitOne(write).success);

        AndroidSteps.bringTag(activity, service, stub.discover());
        JSONObject read = new JSONObject(module.jsmethod_readTag_sync(call("{}")).toString());
        assertEquals("[\"NfcA\",\"Ndef\"]", read.getJSONArray("tech").toString());
        assertEquals(new JSONArray(TEXT).toString(), read.getJSONArray("message").toString());
    }

    @Test
    public void writeTagErrors() throws Exception {
        UZModuleContext noTag = call("{\"message\":" + TEXT + "}");
        module.jsmethod_writeTag(noTag);
        assertEquals(11, errorCode(noTag));

        AndroidSteps.bringTag(activity, service, tag(new int[] {TagTechnology.NFC_A}, null, 0, true).discover());
        UZModuleContext noNdef = call("{\"message\":" + TEXT + "}");
        module.jsmethod_writeTag(noNdef);
        assertEquals(12, errorCode(noNdef));

        AndroidSteps.bringTag(activity, service, tag(NDEF_TAG, TEXT, 64, false).discover());
        UZModuleContext readOnly = call("{\"message\":" + TEXT + "}");
        module.jsmethod_writeTag(readOnly);
        assertEquals(13, errorCode(readOnly));

        AndroidSteps.bringTag(activity, service, tag(NDEF_TAG, null, 8, true).discover());
        UZModuleContext tooLarge = call("{\"message\":" + TEXT + "}");
        module.jsmethod_writeTag(tooLarge);
        assertEquals(14, errorCode(tooLarge));

        UZModuleContext missingKey = call("{\"message\":[{\"tnf\":1}]}");
        module.jsmethod_writeTag(missingKey);
        assertEquals(1, errorCode(missingKey));
    }

    // N7
    @Test
    public void transceiveAnswersEachCommandInOrder() throws Exception {
        AndroidSteps.bringTag(activity, service, tag(NDEF_TAG, TEXT, 64, true).discover());
        UZModuleContext context = call("{\"tech\":\"IsoDep\",\"commands\":[\"00A40400\",\"80CA9F7F00\"]}");
        module.jsmethod_transceive(context);
        Reply reply = awaitOne(context);
        assertTrue(reply.toString(), reply.success);
        assertEquals("[\"00A404009000\",\"80CA9F7F009000\"]", reply.data.getJSONArray("responses").toString());
    }

    @Test
    public void transceiveErrors() throws Exception {
        UZModuleContext noTag = call("{\"tech\":\"IsoDep\",\"commands\":[\"00\"]}");
        module.jsmethod_transceive(noTag);
        assertEquals(21, errorCode(noTag));

        AndroidSteps.bringTag(activity, service, tag(NDEF_TAG, TEXT, 64, true).discover());
        UZModuleContext notOnTag = call("{\"tech\":\"NfcB\",\"commands\":[\"00\"]}");
        module.jsmethod_transceive(notOnTag);
        assertEquals(22, errorCode(notOnTag));
        UZModuleContext noTransceive = call("{\"tech\":\"Ndef\",\"commands\":[\"00\"]}");
        module.jsmethod_transceive(noTransceive);
        assertEquals(23, errorCode(noTransceive));
    }

    // N8
    @Test
    public void lifecycleDrivesDispatchAndTheServiceBinding() throws Exception {
        Intent target = shadowOf(adapter().getIntent()).getSavedIntent();
        assertEquals(NfcService.class.getName(), target.getComponent().getClassName());
        assertSame(activity, adapter().getEnabledActivity());

        delegate.onActivityPause(activity, info);
        assertSame(activity, adapter().getDisabledActivity());

        delegate.onActivityFinish(activity, info);
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}

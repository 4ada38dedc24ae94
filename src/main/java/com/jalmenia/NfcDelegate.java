/*
 * Bridges the host framework's app and activity callbacks to NFC foreground dispatch, and serves
 * tag reads, NDEF writes and raw command exchanges for the script module. The PendingIntent is
 * built once at application creation, the service is bound per activity, and dispatch runs only
 * between resume and pause, so filters from setDispatchFilter act only while the activity is in
 * front. mCurrentIntent is the shared state: the service callback replaces it, and readTag,
 * writeTag and transceive read it. Writes and exchanges each run on a new thread and report from
 * there, while argument errors come back on the calling thread.
 */
package com.jalmenia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the host app lifecycle to NFC foreground dispatch. Tag intents go to NfcService through
 * a PendingIntent. The bound service passes them back here, and the latest one is kept as the
 * current tag for readTag, writeTag and transceive.
 */
public class NfcDelegate extends ApplicationDelegate {
    private final static String TAG = "NfcModule";

    /**
     * The three values getNfcStatus can return.
     */
    private final static String NO_NFC = "NO_NFC";
    private final static String NFC_DISABLED = "NFC_DISABLED";
    private final static String NFC_OK = "NFC_OK";

    /**
     * Set by every constructor call, so it names the most recently built delegate; sharedInstance
     * returns null until one exists.
     */
    private static NfcDelegate instance;

    /**
     * Set in onActivityCreate and passed to each NfcAdapter call below.
     */
    private Activity mActivity;
    /**
     * Built once in onApplicationCreate; while it is null, startDispatch does nothing.
     */
    private PendingIntent mPendingIntent;
    /**
     * Both stay null until setDispatchFilter runs; startDispatch hands them to
     * enableForegroundDispatch, where null filters and null tech lists mean every tag is
     * dispatched to this activity.
     */
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    /**
     * Last intent the service delivered; it is only replaced, never cleared, so it keeps naming
     * the last tag seen even after that tag has left.
     */
    private Intent mCurrentIntent;

    /**
     * Receives the JSON of each new tag; while it is null, tag events are not forwarded but are
     * still stored.
     */
    private ResultListener mListener;


    /**
     * Each construction overwrites the shared instance that NfcModule looks up.
     */
    public NfcDelegate() {
        instance = this;
    }

    public static NfcDelegate sharedInstance() {
        return instance;
    }

    @Override
    public void onApplicationCreate(Context context, AppInfo info) {
        Intent notifyIntent = new Intent(context, NfcService.class);

        // Tag intents are delivered to NfcService; the intent must stay mutable so NFC extras can be filled in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getService(context, 0, notifyIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            // Before Android 12 a PendingIntent is mutable by default, so no flag is needed.
            mPendingIntent = PendingIntent.getService(context, 0, notifyIntent, 0);
        }
    }

    @Override
    public void onActivityCreate(Activity activity, AppInfo appInfo) {
        mActivity = activity;

        Intent intent = new Intent(activity, NfcService.class);
        // BIND_AUTO_CREATE starts NfcService if needed; the tag callback is only installed in
        // onServiceConnected, and the service drops intents that arrive before that.
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {
        // Releases the binding that onActivityCreate made for the same activity.
        activity.unbindService(mConnection);
    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {
        // Foreground dispatch may only be enabled while the activity is resumed, so it follows
        // resume and pause.
        startDispatch();
    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {
        stopDispatch();
    }


    public String getNfcStatus() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
        // A null adapter means the device has no NFC hardware; otherwise the result follows the
        // user's NFC switch.
        if (adapter == null) {
            return NO_NFC;
        }
        return adapter.isEnabled() ? NFC_OK : NFC_DISABLED;
    }

    /**
     * Builds one TECH_DISCOVERED filter for all tech names and one NDEF_DISCOVERED filter holding
     * every MIME type, then restarts dispatch. A bad entry reports error 1 and returns before
     * mFilters or mTechLists change; a null or empty list leaves that kind of filter out.
     */
    public void setDispatchFilter(List<String> mimeTypes, List<String> techList, ResultListener listener) {
        List<IntentFilter> filters = new ArrayList<>();

        List<String[]> validTechLists = new ArrayList<>();

        if (techList != null && techList.size() > 0) {
            for (String name: techList) {
                // Names are simple class names, e.g. "IsoDep" becomes android.nfc.tech.IsoDep;
                // Class.forName only checks that such a class exists.
                String techName = "android.nfc.tech." + name;
                try {
                    Class.forName(techName);
                    // One single-element array per tech: tech lists are alternatives, so a tag
                    // that has any one listed tech is dispatched.
                    validTechLists.add(new String[]{techName});
                } catch (ClassNotFoundException e) {
                    listener.error(1, "Unknown tech name: " + name);
                    return;
                }
            }

            if (validTechLists.size() > 0) {
                // One TECH_DISCOVERED filter is enough, because mTechLists decides which techs
                // match.
                filters.add(new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED));
            }
        }

        if (mimeTypes != null && mimeTypes.size() > 0) {
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            for (String type: mimeTypes) {
                try {
                    filter.addDataType(type);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    listener.error(1, "Invalid mime type: " + type);
                    return;
                }
            }
            filters.add(filter);
        }

        // Null rather than empty arrays, so setDispatchFilter(null, null, l) returns dispatch to
        // catching all tags.
        mFilters = filters.size() > 0 ? filters.toArray(new IntentFilter[0]) : null;
        mTechLists = validTechLists.size() > 0 ? validTechLists.toArray(new String[0][0]) : null;

        // Dispatch must be restarted for new filters to take effect; if the activity is not
        // resumed, enabling throws an IllegalStateException that startDispatch logs, and the
        // filters apply at the next resume.
        stopDispatch();
        startDispatch();

        // Success is reported once the fields are stored, whether or not enabling succeeded.
        listener.success(null);
    }

    public void setListener(ResultListener listener) {
        mListener = listener;
    }

    public void writeTag(JSONArray msgJson, ResultListener listener) {
        // Only a JSON error in the records gives null here; a null array becomes one empty record.
        NdefMessage message = NfcUtils.jsonToMessage(msgJson);

        if (message == null) {
            listener.error(1, "No valid data to write");
            return;
        }

        writeTag(message, listener);
    }

    /**
     * Error codes: 11 no tag, 12 no NDEF support, 13 read-only, 14 too large, 15 I/O or format
     * failure. The tag check runs on the caller's thread; connect and write block, so they run on
     * a new thread.
     */
    private void writeTag(NdefMessage message, ResultListener listener) {
        // Local copy, so the null check and the read below use the same intent even if a new tag
        // arrives meanwhile.
        Intent intent = mCurrentIntent;
        if (intent == null) {
            listener.error(11, "No tag to write");
            return;
        }

        // Taken now, so a newer tag replacing mCurrentIntent during the write does not change its
        // target.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        Thread thread = new Thread(() -> {
            try {
                Ndef ndef = Ndef.get(tag);
                if (ndef != null) {
                    ndef.connect();
                    try {
                        if (ndef.isWritable()) {
                            // Compares with the serialized size, e.g. a 60-byte message fits a tag
                            // reporting getMaxSize 137 but not one reporting 48.
                            if (ndef.getMaxSize() >= message.toByteArray().length) {
                                ndef.writeNdefMessage(message);
                                listener.success(null);
                            } else {
                                listener.error(14, "Message size is larger than tag capacity");
                            }
                        } else {
                            listener.error(13, "Tag is read only");
                        }
                    } finally {
                        // Closing in finally frees the connection on every path, including the
                        // read-only and size errors.
                        ndef.close();
                    }

                } else {
                    // No Ndef means an unformatted tag; format writes the message while
                    // formatting, in one step.
                    NdefFormatable formatable = NdefFormatable.get(tag);

                    if (formatable != null) {
                        formatable.connect();
                        try {
                            formatable.format(message);
                            listener.success(null);
                        } finally {
                            formatable.close();
                        }
                    } else {
                        listener.error(12, "Tag doesn't support NDEF");
                    }
                }

            } catch (IOException | FormatException ioe) {
                listener.error(15, "Write error");
            }
        });
        thread.start();
    }

    /**
     * Does nothing without NFC hardware or before the PendingIntent exists; an
     * IllegalStateException from a non-foreground activity is only logged.
     */
    private void startDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (adapter != null && mPendingIntent != null) {
            try {
                adapter.enableForegroundDispatch(mActivity, mPendingIntent, mFilters, mTechLists);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Illegal State Exception starting NFC.");
            }
        }
    }
    /**
     * Needs no PendingIntent, so it runs whenever an adapter exists.
     */
    private void stopDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (adapter != null) {
            try {
                adapter.disableForegroundDispatch(mActivity);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Illegal State Exception stopping NFC.");
            }
        }
    }

    /**
     * NfcService returns its ListenerBinder from onBind, and the listener set here then receives
     * every intent the service is started with.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NfcService.ListenerBinder binder = (NfcService.ListenerBinder) service;
            binder.setListener(intent -> {
                // Stored before parseMessage, so a tag is kept for readTag and writes even when no
                // listener is set or the intent has no action.
                mCurrentIntent = intent;
                parseMessage(intent);
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The current tag as the listener gets it, or null while no tag has been seen.
     */
    public JSONObject readTag() {
        // Local copy, so the check and the build use the same intent.
        Intent intent = mCurrentIntent;
        return intent == null ? null : buildTagJSON(intent);
    }

    private void parseMessage(Intent intent) {
        // Intents without an action are not forwarded, though they are already stored as the
        // current tag.
        if (intent.getAction() == null) return;

        JSONObject json = buildTagJSON(intent);
        if (mListener != null) {
            mListener.success(json);
        }
    }

    /**
     * Prefers the message that Ndef cached at discovery, which needs no tag I/O; the first message
     * in the intent extras is used only when the tag lacks Ndef.
     */
    private JSONObject buildTagJSON(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        NdefMessage message = null;
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            message = ndef.getCachedNdefMessage();
        } else if (rawMessages != null && rawMessages.length > 0) {
            // Fall back to the message delivered with the intent.
            message = (NdefMessage) rawMessages[0];
        }

        return NfcUtils.buildTagJSON(tag, message);
    }


    /**
     * Finds the named tech by reflection: its static get(Tag) gives an instance, and its
     * transceive(byte[]) sends commands; IsoDep and NfcA have one, Ndef does not. Error codes: 21
     * no tag, 22 tech not on the tag or lookup failed, 23 no transceive method, 24 failure during
     * the exchange.
     */
    public void transceive(String techStr, JSONArray commands, ResultListener listener) {
        Intent intent = mCurrentIntent;
        if (intent == null) {
            listener.error(21, "No tag");
            return;
        }

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        List<String> techList = Arrays.asList(tag.getTechList());
        TagTechnology tech;
        Method transceive = null;

        String fullTech = "android.nfc.tech." + techStr;
        // Checking the tag's own tech list first reports 22 without reflection, e.g. "IsoDep" on a
        // tag listing only NfcA and Ndef.
        if (techList.contains(fullTech)) {
            try {
                Class<?> clazz = Class.forName(fullTech);
                Method getInstance = clazz.getMethod("get", Tag.class);
                // A null receiver calls the static get, which returns this tech bound to the tag.
                tech = (TagTechnology) getInstance.invoke(null, tag);
                try {
                    transceive = clazz.getMethod("transceive", byte[].class); // May throw NoSuchMethodException
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);
                // A failed lookup is logged and reported like an unsupported tech, with code 22.
                tech = null;
            }
        } else {
            tech = null;
        }

        if (tech == null) {
            listener.error(22, "Tag does not support: " + techStr);
            return;
        }
        if (transceive == null) {
            listener.error(23, techStr + " does not have transceive function");
            return;
        }

        TagTechnology finalTech = tech;  // Effectively final copies for the lambda.
        Method finalTransceive = transceive;

        // All commands share one connection and run in order; the first failing command ends the
        // loop, the tag is closed and only error 24 is reported, so earlier responses are lost.
        Thread thread = new Thread(() -> {
            try {
                finalTech.connect();

                List<String> responses = new ArrayList<>();
                try {
                    List<byte[]> commandList = NfcUtils.toCommandList(commands);

                    for (byte[] command : commandList) {
                        byte[] response = (byte[]) finalTransceive.invoke(finalTech, command);
                        // Responses keep command order as hex, e.g. the two bytes 0x90 0x00 become
                        // "9000".
                        responses.add(NfcUtils.bytesToHex(response));
                    }
                } finally {
                    // Closed on failure too, so the tag can be connected again.
                    finalTech.close();
                }

                JSONObject out = new JSONObject();
                try {
                    out.put("responses", new JSONArray(responses));
                } catch (JSONException ignored) {
                }

                listener.success(out);
            } catch (IOException | IllegalAccessException | InvocationTargetException e) {
                listener.error(24, "Transceive error");
            }
        });
        thread.start();
    }


    /**
     * success gets null after setDispatchFilter and writeTag, a tag object on the listener path
     * and a responses object from transceive; error gets the numeric codes listed with each
     * operation.
     */
    public interface ResultListener {
        void success(JSONObject object);
        void error(int code, String msg);
    }
}

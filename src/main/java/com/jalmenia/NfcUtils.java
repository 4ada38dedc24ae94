/*
 * Converts between NFC objects and the JSON and hex strings exchanged with script. Bytes go out as
 * upper-case hex without separators and come back in either case; a tag becomes {id, tech,
 * message} and each NDEF record {tnf, type, id, payload}, the same shape jsonToMessage reads.
 */
package com.jalmenia;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcUtils {
    private static final char[] HEX_CODE = "0123456789ABCDEF".toCharArray();

    /**
     * Masking with 0xFF turns a negative byte into 0-255 before it is split into nibbles, e.g.
     * (byte) -1 gives v = 255, then HEX_CODE[15] twice, "FF".
     */
    public static String bytesToHex(byte[] value) {
        char[] chars = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int v = value[i] & 0xFF;
            chars[i * 2] = HEX_CODE[v >>> 4];
            chars[i * 2 + 1] = HEX_CODE[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Each pair of digits becomes one byte, high digit first, e.g. "0a1B" gives {0x0A, 0x1B}; an
     * empty string gives an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();

        // "111" is not a valid hex encoding.
        if( len % 2 != 0 ){
            throw new IllegalArgumentException("hex string needs to be even-length");
        }

        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = hexToBin(hex.charAt(i));
            int low = hexToBin(hex.charAt(i + 1));
            // A non-hex character in either position throws, e.g. "0G".
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("hex string contains illegal character");
            }
            out[i / 2] = (byte) (high << 4 | low);
        }
        return out;
    }

    /**
     * Returns -1 for anything outside 0-9, A-F and a-f, which hexToBytes treats as an error.
     */
    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') { return ch - '0'; }
        if ('A' <= ch && ch <= 'F') { return ch - 'A' + 10; }
        if ('a' <= ch && ch <= 'f') { return ch - 'a' + 10; }
        return -1;
    }

    /**
     * Id and tech (the simple names of the tag's techs) are added only when the tag is non-null,
     * message only when non-null. JSON errors are logged, and the partial object is returned.
     */
    public static JSONObject buildTagJSON(Tag tag, NdefMessage message) {
        JSONObject json = new JSONObject();
        try {
            if (tag != null) {
                json.put("id", bytesToHex(tag.getId()));

                JSONArray tech = new JSONArray();
                for (String t: tag.getTechList()) {
                    // Keeps only the simple name, e.g. android.nfc.tech.IsoDep becomes IsoDep, the
                    // form that setDispatchFilter and transceive accept.
                    tech.put(t.substring(t.lastIndexOf('.') + 1));
                }
                json.put("tech", tech);
            }

            if (message != null) {
                json.put("message", messageToJSON(message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static JSONArray messageToJSON(NdefMessage message) {
        JSONArray json = new JSONArray();
        NdefRecord[] records = message.getRecords();
        for (NdefRecord record: records) {
            json.put(recordToJSON(record));
        }
        return json;
    }

    private static JSONObject recordToJSON(NdefRecord record) {
        JSONObject json = new JSONObject();
        try {
            // tnf stays a number while the byte fields become hex; a record without an id gives an
            // empty string.
            json.put("tnf", record.getTnf());
            json.put("type", bytesToHex(record.getType()));
            json.put("id", bytesToHex(record.getId()));
            json.put("payload", bytesToHex(record.getPayload()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    // Record fields are accepted as hex strings only.
    public static NdefMessage jsonToMessage(JSONArray json) {
        if (json == null) {
            // For empty message.

            byte [] empty = new byte [] {};
            NdefRecord record = new NdefRecord(NdefRecord.TNF_EMPTY, empty, empty, empty);
            return new NdefMessage(new NdefRecord [] {record});
        }

        try {
            // Any JSON error, such as a missing field, returns null and drops the records built so
            // far.
            NdefRecord[] records = new NdefRecord[json.length()];

            for (int i = 0; i < json.length(); ++ i) {
                JSONObject item = json.getJSONObject(i);

                // tnf is cast to short; NdefRecord only accepts the values 0 to 7.
                short tnf = (short) item.getInt("tnf");

                byte[] type = hexToBytes(item.getString("type"));
                byte[] id = hexToBytes(item.getString("id"));
                byte[] payload = hexToBytes(item.getString("payload"));
                records[i] = new NdefRecord(tnf, type, id, payload);
            }

            return new NdefMessage(records);
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * A JSON error stops reading and returns the commands parsed so far.
     */
    public static List<byte[]> toCommandList(JSONArray jsonArray) {
        List<byte[]> byteList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                byteList.add(NfcUtils.hexToBytes(jsonArray.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return byteList;
    }

    /**
     * Wraps one response as {resp: hex}.
     */
    public static JSONObject respObject(byte[] response) {
        JSONObject out = new JSONObject();
        try {
            out.put("resp", NfcUtils.bytesToHex(response));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }
}

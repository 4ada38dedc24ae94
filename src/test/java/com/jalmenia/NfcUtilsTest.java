/*
 * Tests for NfcUtils: hex conversion in both directions, and the conversion between a JSON array
 * of records and an NdefMessage. The round trip goes through buildTagJSON with no tag, so the
 * "message" it gives must equal the input JSON field for field.
 */
package com.jalmenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilsTest {
    @Test
    public void hexConversionsGoBothWaysAndRejectBadInput() {
        // Output is uppercase. Input may mix cases, while an odd length or a non-hex digit throws
        // IllegalArgumentException.
        assertEquals("0AFF", NfcUtils.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, NfcUtils.hexToBytes("0aFF"));
        assertThrows(IllegalArgumentException.class, () -> NfcUtils.hexToBytes("111"));
        assertThrows(IllegalArgumentException.class, () -> NfcUtils.hexToBytes("0G"));
    }

    @Test
    public void jsonBecomesAnNdefMessageAndBack() throws Exception {
        // Every record has all four fields, including an empty id, which is what a full round trip
        // needs.
        String json = "[{\"tnf\":2,\"type\":\"746578742F706C61696E\",\"id\":\"01\",\"payload\":\"6869\"},"
                + "{\"tnf\":1,\"type\":\"55\",\"id\":\"\",\"payload\":\"00\"}]";
        NdefMessage message = NfcUtils.jsonToMessage(new JSONArray(json));
        assertEquals(new JSONArray(json).toString(),
                NfcUtils.buildTagJSON(null, message).getJSONArray("message").toString());

        // A null array becomes a message holding one TNF_EMPTY record, not null.
        NdefRecord[] empty = NfcUtils.jsonToMessage(null).getRecords();
        assertEquals(1, empty.length);
        assertEquals(NdefRecord.TNF_EMPTY, empty[0].getTnf());
        // A record that lacks id and payload makes the whole result null instead of throwing.
        assertNull(NfcUtils.jsonToMessage(new JSONArray("[{\"tnf\":1,\"type\":\"55\"}]")));
    }
}

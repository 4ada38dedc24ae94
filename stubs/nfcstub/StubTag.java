// Stand-in for a physical NFC tag (a device): it is the tag service of the android.nfc.Tag objects
// it hands out, keeps its NDEF message in memory, and answers every raw command with the command
// itself followed by 90 00, a loopback card.
package nfcstub;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class StubTag extends INfcTag.Stub {
    private static final int SERVICE_HANDLE = 1;

    private final byte[] mId;
    private final int[] mTechs;
    private final int mCapacity;
    private final boolean mWritable;
    private NdefMessage mMessage;

    /**
     * techs are TagTechnology codes such as TagTechnology.NFC_A; message is the NDEF message the
     * tag holds, capacity its NDEF size in bytes.
     */
    public StubTag(byte[] id, int[] techs, NdefMessage message, int capacity, boolean writable) {
        mId = id;
        mTechs = techs.clone();
        mMessage = message;
        mCapacity = capacity;
        mWritable = writable;
    }

    /** The tag as Android reports it when it comes into the field, with its current message. */
    public Tag discover() {
        Bundle[] extras = new Bundle[mTechs.length];
        for (int i = 0; i < mTechs.length; i++) {
            extras[i] = new Bundle();
            if (mTechs[i] == TagTechnology.NFC_A) {
                extras[i].putShort(NfcA.EXTRA_SAK, (short) 0x20);
                extras[i].putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x04, 0x00});
            } else if (mTechs[i] == TagTechnology.NDEF) {
                extras[i].putParcelable(Ndef.EXTRA_NDEF_MSG, mMessage);
                extras[i].putInt(Ndef.EXTRA_NDEF_MAXLENGTH, mCapacity);
                extras[i].putInt(Ndef.EXTRA_NDEF_CARDSTATE,
                        mWritable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
                extras[i].putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
            }
        }
        return new Tag(mId, mTechs.clone(), extras, SERVICE_HANDLE, 0, this);
    }

    private boolean hasTech(int tech) {
        for (int t : mTechs) {
            if (t == tech) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int connect(int handle, int tech) {
        return hasTech(tech) ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public int reconnect(int handle) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int[] getTechList(int handle) {
        return mTechs.clone();
    }

    @Override
    public boolean isNdef(int handle) {
        return hasTech(TagTechnology.NDEF);
    }

    @Override
    public boolean isPresent(int handle) {
        // This always gives true, so the tag never leaves the field, unlike a real tag that can be
        // taken away.
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        // A 3-byte command comes back as 5 bytes: the command, then 0x90, then a 0x00 left by
        // copyOf's zero padding.
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return mMessage;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        if (!mWritable || message.toByteArray().length > mCapacity) {
            return ErrorCodes.ERROR_IO;
        }
        mMessage = message;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return mWritable;
    }

    /** Formatting turns an NdefFormatable tag into an Ndef one. */
    @Override
    public int formatNdef(int handle, byte[] key) {
        for (int i = 0; i < mTechs.length; i++) {
            if (mTechs[i] == TagTechnology.NDEF_FORMATABLE) {
                mTechs[i] = TagTechnology.NDEF;
                return ErrorCodes.SUCCESS;
            }
        }
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public Tag rediscover(int handle) {
        return discover();
    }

    @Override
    public int setTimeout(int tech, int timeout) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int tech) {
        // This always gives 0, whatever setTimeout was given, while Android's NFC service keeps
        // the timeouts that are set.
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int tech) {
        // This is one fixed limit for every technology, while Android gives a limit per
        // technology.
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}

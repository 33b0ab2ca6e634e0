package app.model;

import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * The id of an NFC tag that was held to the device (device scan by NFC instead of a barcode).
 */
public class NcfCode {

    private final String code;

    /**
     * @param intent the {@link NfcAdapter#ACTION_TAG_DISCOVERED} intent
     */
    public NcfCode(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        StringBuilder sb = new StringBuilder();
        // A tag without an id gives an empty code.
        if (id != null) {
            for (byte b : id) {
                // Each byte is read as 0..255 and written as two digits, e.g. -1 as "FF".
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        this.code = sb.toString();
    }

    /**
     * @return the tag id as upper-case hex digits, the form stored as a device's scan code
     */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}

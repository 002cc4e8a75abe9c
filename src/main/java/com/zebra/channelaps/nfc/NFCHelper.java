package com.zebra.channelaps.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.zebra.channelaps.MainActivity;

/**
 * NFC data is held in a static field shared by the whole process.
 */
public class NFCHelper {

    private static String nfcData;

    /**
     * Return the nfc data
     *
     * @return the current nfc data
     */
    public static String getNfcData() {
        // Returns null before the first scan and an empty string after clearNfcData.
        return nfcData;
    }

    /**
     * Set the nfc data stored
     */
    public static void setNfcData(String data) {
        nfcData = data;
    }

    /**
     * Get the nfc scan data and set the nfcData to the deserialized nfc data
     *
     * @param intent the intent
     */
    public static void getNfcScanData(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equalsIgnoreCase(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null && rawMsgs.length > 0) {
                // Only the first message's first record is read. The raw payload bytes are decoded
                // with the platform default charset.
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                nfcData = new String(msg.getRecords()[0].getPayload());
            }
        }
    }

    /**
     * Clear nfc scan data
     */
    public static void clearNfcData() {
        nfcData = "";
    }

    /**
     * Enable reader mode given the calling activity
     *
     * @param activity the calling activity
     */
    public static void enableReaderMode(MainActivity activity) {
        // On devices without NFC the adapter is null and nothing happens.
        NfcAdapter nfc =  NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            // The activity is passed as the reader callback as well, so it receives discovered
            // tags. All tag technologies are enabled, and no extras are passed.
            nfc.enableReaderMode(activity, activity,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE, null);
        }
    }

    /**
     * Disabled reader mode given the calling activity
     *
     * @param activity the calling activity
     */
    public static void disableReaderMode(MainActivity activity) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

}

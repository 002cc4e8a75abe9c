/*
 * Device bridges (not rebuilt): NFC tags under Robolectric, for the tests and the start. A tag here is
 * what a printer carries: an NDEF tag with one message of one URI record holding the given text (a
 * printer's tag holds a link such as "http://www.zebra.com/apps/r/nfc?mB=<bluetooth mac>&..."). It is
 * read in reader mode (ShadowNfcAdapter.dispatchTagDiscovered, to the activity that turned reader mode
 * on), or it starts the app with an NDEF_DISCOVERED intent as Android's tag dispatch does.
 */
package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public final class NfcTags {
    private static final byte[] TAG_ID = {0x04, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};

    private NfcTags() {
    }

    /** Gives the device an NFC controller; the app's reader mode starts at its next onResume. */
    public static void enable(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /**
     * Holds the tag to the device in reader mode.
     *
     * @return false if no activity has reader mode on
     */
    public static boolean read(Context context, String text) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !shadowOf(adapter).isInReaderMode()) {
            return false;
        }
        shadowOf(adapter).dispatchTagDiscovered(tag(message(text)));
        return true;
    }

    /** The intent Android's tag dispatch starts the app with: the message, the tag and the URI. */
    public static Intent intent(String text) {
        NdefMessage message = message(text);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(text))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message})
                .putExtra(NfcAdapter.EXTRA_TAG, tag(message))
                .putExtra(NfcAdapter.EXTRA_ID, TAG_ID);
    }

    private static NdefMessage message(String text) {
        return new NdefMessage(NdefRecord.createUri(text));
    }

    private static Tag tag(NdefMessage message) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 888);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(TAG_ID, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0);
    }
}

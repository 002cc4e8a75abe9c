/*
 * Reads app settings from the FlutterSharedPreferences file, where keys carry a flutter. prefix,
 * and keeps Crashlytics collection in step when that setting changes. A single instance is made on
 * the first getInstance call and keeps the context passed then.
 */
package com.zebra.channelaps.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

@Keep
public class PreferenceUtils {
    private final String TAG = PreferenceUtils.class.getSimpleName();
    private static PreferenceUtils preferenceUtils;

    private static final String PREF_CRASHLYTICS = "flutter.crashAnalytics";
    private static final String PREF_MEASUREMENT_UNITS = "flutter.unitOfMeasurement";
    private static final String PREF_USER = "FlutterSharedPreferences";
    private final SharedPreferences sharedPrefs;

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to its listeners. The
     * listener reacts only to changes made after it is registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
        if (PREF_CRASHLYTICS.equals(key)){
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(getPrefCrashlytics());
        }
    };

    private PreferenceUtils(Context context) {
        sharedPrefs= context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
        Log.d(TAG, "PreferenceUtils: Created");
        if (sharedPrefs!=null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public static PreferenceUtils getInstance(Context context) {
        if (preferenceUtils == null) {
            preferenceUtils = new PreferenceUtils(context);
        }
        return preferenceUtils;
    }

    public Boolean getPrefCrashlytics() {
        // Defaults to true when the key has never been written.
        return sharedPrefs.getBoolean(PREF_CRASHLYTICS, true);
    }

    public String getPrefMeasurementUnits() {
        // The default "inches" matches none of the UNIT_ constants, so label sizes then show in
        // inches.
        return sharedPrefs.getString(PREF_MEASUREMENT_UNITS, "inches");
    }
}

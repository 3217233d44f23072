/*
 * Static read/write helpers over the app's default SharedPreferences. ElnoVikApplication calls
 * init in its onCreate, before anything reads or writes. Each write is applied at once in memory.
 * A string list is kept as one JSON array string under its key, so order and repeats are kept.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class SharedPreference {
    private static final String TAG = "SharedPreference";

    private static SharedPreferences preferences;

    private SharedPreference() {
    }

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static SharedPreferences prefs() {
        if (preferences == null) {
            throw new IllegalStateException("SharedPreference.init was not called");
        }
        return preferences;
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void writeBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int readInteger(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void writeInteger(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long readLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void writeLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String readString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void writeString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Returns a new, modifiable list; empty when nothing is stored under the key.
     */
    public static List<String> readStringList(String key) {
        List<String> list = new ArrayList<>();
        String stored = prefs().getString(key, null);
        if (stored == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            LogUtils.LOGW(TAG, "Could not read the list under " + key);
        }
        return list;
    }

    public static void writeStringList(String key, List<String> list) {
        JSONArray array = new JSONArray();
        for (String value : list) {
            array.put(value);
        }
        prefs().edit().putString(key, array.toString()).apply();
    }
}

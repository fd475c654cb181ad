/*
 * Stores string values under a pair of names after passing them through CryptoUtil.encrypt, and
 * reads them back through CryptoUtil.decrypt, using two stores. One pair of methods goes through a
 * Context: reads come from the preferences file named by the first name, and writes go to
 * Failures.store as a one-entry map. The other pair keeps a JSON object of encrypted values for
 * each first name. It writes that object to a system property and, when
 * MediaSessionRegistry.isAvailable() returns true, to a file under external storage, and reads it
 * back through PlaybackLauncher.read. Every method swallows failures: readers return null and
 * writers do nothing.
 */
package com.alipay.apmobilesecuritysdk.f;

import text.StrUtil;

import crypto.CryptoUtil;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import sysconfig.PlaybackLauncher;

import storage.MediaSessionRegistry;

import prefs.Failures;

import builder.StringUtils;

import org.json.JSONObject;

public class a {
    /**
     * Returns null when the context is null, either name is empty, nothing is stored, or
     * decryption throws.
     */
    public static String a(Context context, String str, String str2) {
        String str3 = null;
        if (context != null && !StrUtil.isEmpty(str) && !StrUtil.isEmpty(str2)) {
            try {
                // A missing key reads as "", which is treated the same as an empty stored value.
                String string = context.getSharedPreferences(str, 0).getString(str2, "");
                if (StrUtil.isEmpty(string)) {
                    return null;
                }
                // Stays null if decrypt throws, because the catch below leaves str3 unchanged.
                str3 = CryptoUtil.decrypt(CryptoUtil.key(), string);
            } catch (Throwable th) {
            }
        }
        return str3;
    }

    /**
     * Holds the class lock, the same one the four-argument a takes, so the two never interleave.
     * Any failure, including a missing key, gives null.
     */
    public static String a(String str, String str2) {
        // The class lock is shared with the three-String write, so within this process a read does
        // not interleave with a merge.
        synchronized (a.class) {
            if (StrUtil.isEmpty(str) || StrUtil.isEmpty(str2)) {
                return null;
            }
            try {
                // Empty text means nothing is stored for str, which gives null before any JSON
                // parsing.
                String read = PlaybackLauncher.read(str);
                if (StrUtil.isEmpty(read)) {
                    return null;
                }
                // getString throws when the key is absent, which the catch below turns into null.
                read = new JSONObject(read).getString(str2);
                if (StrUtil.isEmpty(read)) {
                    return null;
                }
                read = CryptoUtil.decrypt(CryptoUtil.key(), read);
                return read;
            } catch (Throwable th) {
                return null;
            }
        }
    }

    /**
     * Nothing happens if either name is empty or the context is null. Any failure while encrypting
     * or storing is swallowed.
     */
    public static void a(Context context, String str, String str2, String str3) {
        if (!(StrUtil.isEmpty(str) || StrUtil.isEmpty(str2))) {
            if (context != null) {
                try {
                    // Encryption runs inside the try, so a failure stores nothing at all.
                    String encrypted = CryptoUtil.encrypt(CryptoUtil.key(), str3);
                    HashMap hashMap = new HashMap<>();
                    hashMap.put(str2, encrypted);
                    Failures.store(context, str, hashMap);
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Merges one encrypted value into the JSON object for str and keeps its other keys. It then
     * writes the whole object to the system property str and, when available, to .SystemConfig/str
     * under external storage. Empty names do nothing, and all failures are swallowed.
     */
    public static void a(String str, String str2, String str3) {
        synchronized (a.class) {
            // Empty names leave both stores unchanged.
            if (StrUtil.isEmpty(str) || StrUtil.isEmpty(str2)) {
            } else {
                try {
                    String read = PlaybackLauncher.read(str);
                    JSONObject jSONObject = new JSONObject();
                    if (StrUtil.isNotEmpty(read)) {
                        // Content that does not parse as JSON is replaced by an empty object
                        // rather than aborting.
                        try {
                            jSONObject = new JSONObject(read);
                        } catch (Exception e) {
                            jSONObject = new JSONObject();
                        }
                    }
                    // Merge example: an existing {"k1":"v"} with str2 "k2" gives an object holding
                    // both keys, and writing "k1" again replaces its value.
                    jSONObject.put(str2, CryptoUtil.encrypt(CryptoUtil.key(), str3));
                    String json = jSONObject.toString();
                    try {
                        // A failing setProperty is ignored so the file write still runs.
                        System.setProperty(str, json);
                    } catch (Throwable th) {
                    }
                    if (MediaSessionRegistry.isAvailable()) {
                        // For example, str "cfg" gives ".SystemConfig/cfg" under external storage.
                        String stringBuilder2 = StringUtils.concat(new StringBuilder(".SystemConfig"), File.separator, str);
                        try {
                            if (MediaSessionRegistry.isAvailable()) {
                                File file = new File(Environment.getExternalStorageDirectory(), stringBuilder2);
                                // The file is written, its folder made first. A directory at that
                                // path is left alone.
                                file.getParentFile().mkdirs();
                                if (!file.isDirectory()) {
                                    FileWriter writer = new FileWriter(file);
                                    writer.write(json);
                                    writer.close();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Throwable th2) {
                }
            }
        }
    }
}

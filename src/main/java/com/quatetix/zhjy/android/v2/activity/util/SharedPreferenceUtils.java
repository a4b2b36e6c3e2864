/*
 * Static helpers that read and write a single string in a named SharedPreferences file; getString
 * yields null when the key is absent.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils
{

    public static String getString(Context ctx, String name, String key) {
        SharedPreferences share = ctx.getSharedPreferences(name, Context.MODE_PRIVATE); // 私有的
        return share.getString(key, null);
    }

    public static void putString(Context ctx, String name, String key, String value) {
        SharedPreferences share = ctx.getSharedPreferences(name, Context.MODE_APPEND);
        SharedPreferences.Editor edit = share.edit();
        edit.putString(key, value);
        // commit writes synchronously; its boolean result is ignored.
        edit.commit();
    }
}

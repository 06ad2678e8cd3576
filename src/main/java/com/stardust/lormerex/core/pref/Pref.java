/*
 * Opens the app's default preferences file, named after its package plus "_preferences", in
 * private mode. AppContextHolder.applicationContext must be set first.
 */
package com.stardust.lormerex.core.pref;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppContextHolder;

/**
 * The app's default preferences.
 */
public final class Pref {
    private Pref() {
    }

    public static SharedPreferences get() {
        Context context = AppContextHolder.applicationContext;
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}

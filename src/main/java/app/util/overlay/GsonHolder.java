/*
 * Builds one Gson at class load from a GsonFactory whose enabled flag is set to true.
 */
package app.util.overlay;

import app.common.base.GsonFactory;

import com.google.gson.Gson;

public class GsonHolder {
    public static final Gson GSON;

    static {
        GsonFactory factory = new GsonFactory();
        factory.enabled = true;
        GSON = factory.create();
    }
}

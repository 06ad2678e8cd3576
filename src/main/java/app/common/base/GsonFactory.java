package app.common.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds Gson instances; with enabled set, null fields are written too.
 */
public class GsonFactory {
    public boolean enabled;

    public Gson create() {
        GsonBuilder builder = new GsonBuilder();
        // Off by default, so Gson leaves null fields out of the JSON.
        if (enabled) {
            builder.serializeNulls();
        }
        return builder.create();
    }
}

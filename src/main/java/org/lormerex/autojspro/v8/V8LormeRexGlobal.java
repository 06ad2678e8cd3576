/*
 * Builds the objects a V8 script sees as its built-in globals. The boot script is read from app
 * assets once, when the class loads. sharedProperties is one map for the whole process. Each
 * BuiltInObjects copies it when constructed, so later changes to the shared map don't reach
 * existing copies. BuiltInObjects bundles the UI, accessibility and application helpers with the
 * Android app context for one PlutoJS. UI.startWebActivity turns a script options object into web
 * options and starts the web activity with two event emitters.
 */
package org.lormerex.autojspro.v8;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.Keep;

import app.core.AppContextHolder;
import app.v8.PlutoV8Runtime;
import app.v8.core.V8EventEmitter;

import com.stardust.pio.PFiles;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.lormerex.autojspro.v8.api.accessibility.AccessibilityGlobals;
import org.lormerex.autojspro.v8.api.app.ApplicationGlobals;
import org.lormerex.autojspro.v8.api.ui.ScriptWebActivity;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.util.V8Promise;

public final class V8LormeRexGlobal {
    public static final Companion companion = new Companion(null);

    /**
     * 这里会被所有的实例共享所有属性
     */
    public static final ConcurrentHashMap<String, Object> sharedProperties = new ConcurrentHashMap<>();

    public static final String bootScript;

    public final PlutoJS plutoJs;

    /**
     * Not set by the constructor, but PlutoJS.release closes it whenever this wrapper is attached,
     * so it must be set by then.
     */
    public V8Object global;

    public final PlutoV8Runtime host;

    public V8LormeRexGlobal(PlutoJS plutoJS) {
        this.plutoJs = plutoJS;
        this.host = plutoJS.host;
    }

    static {
        // Runs in the static initializer, so the application context must be available when this
        // class is first used; a failed read fails class initialization.
        bootScript = PFiles.readAsset(AppContextHolder.applicationContext.getAssets(), "v8/v8autojs.js");
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    @Keep
    public static final class BuiltInObjects {
        public final AccessibilityGlobals accessibilityGlobals;
        public final Context androidContext;


        public final ApplicationGlobals applicationGlobals;
        public final HashMap<String, Object> properties;


        public final UI ui;

        public BuiltInObjects(PlutoJS plutoJS) {
            this.ui = new UI(plutoJS);
            this.accessibilityGlobals = new AccessibilityGlobals(plutoJS);
            this.androidContext = AppContextHolder.applicationContext;
            this.applicationGlobals = new ApplicationGlobals(plutoJS);
            // A copy, so properties put here stay private to this instance.
            this.properties = new HashMap<>(V8LormeRexGlobal.sharedProperties);
        }
    }


    @Keep
    public static final class UI {
        private final PlutoJS plutoJS;

        public final V8Promise startWebActivity(V8Object emitter, V8Object syncEmitter, V8Function emit, V8Object options) {
            // One twin of emit is shared by both emitters below; it is released here only when
            // colour parsing fails, before either emitter holds it.
            V8Function twinEmit = emit.twin();
            String initialUrl = options.getString("initialUrl");
            String statusBarColorString = options.getString("statusBarColor");

            Integer statusBarColor;
            try {
                // A missing statusBarColor gives null, while a string that Color.parseColor can't
                // read throws IllegalArgumentException.
                statusBarColor = statusBarColorString == null ? null : Integer.valueOf(Color.parseColor(statusBarColorString));
            } catch (IllegalArgumentException e) {
                twinEmit.release();
                throw e;
            }


            String title = options.getString("title");

            ScriptWebActivity.WebOptions webOptions = new ScriptWebActivity.WebOptions(initialUrl, statusBarColor, title);

            // The emitter and syncEmitter objects are each twinned, so the two V8EventEmitters
            // hold their own handles rather than the caller's.
            return ScriptWebActivity.Companion.start(this.plutoJS, new V8EventEmitter(this.plutoJS.host, emitter.twin(), twinEmit), new V8EventEmitter(this.plutoJS.host, syncEmitter.twin(), twinEmit), webOptions);
        }

        public UI(PlutoJS plutoJS) {
            this.plutoJS = plutoJS;
        }
    }
}

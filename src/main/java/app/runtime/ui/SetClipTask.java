/*
 * Runnable that writes the given text to the clipboard through the context of the runtime's UI
 * handler, then hands the same text to the result holder.
 */
package app.runtime.ui;

import app.common.base.util.AppUtils;

import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.concurrent.VolatileDispose;

public final class SetClipTask implements Runnable {
    public final ScriptRuntime runtime;
    public final String text;
    public final VolatileDispose result;

    public SetClipTask(ScriptRuntime runtime, String text, VolatileDispose result) {
        this.runtime = runtime;
        this.text = text;
        this.result = result;
    }

    @Override
    public void run() {
        AppUtils.setClip(runtime.uiHandler.getContext(), text);
        // Publishing only after setClip returns ties the result to a finished write.
        result.setAndNotify(text);
    }
}

/*
 * Runnable that reads the clipboard through the context of the runtime's UI handler and passes its
 * toString form to result.setAndNotify, so the holder receives text rather than the clip object.
 */
package app.runtime.ui;

import app.common.base.util.AppUtils;

import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.concurrent.VolatileDispose;

public final class GetClipTask implements Runnable {
    public final ScriptRuntime runtime;
    public final VolatileDispose result;

    public GetClipTask(ScriptRuntime runtime, VolatileDispose result) {
        this.runtime = runtime;
        this.result = result;
    }

    @Override
    public void run() {
        result.setAndNotify(AppUtils.getClip(runtime.uiHandler.getContext()).toString());
    }
}

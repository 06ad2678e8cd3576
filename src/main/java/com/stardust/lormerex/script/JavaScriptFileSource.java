/*
 * A script source that rereads its file through PFiles.read on each getScript call, so a later run
 * sees the file's current contents. Its path is what the engine reports as the script's name.
 */
package com.stardust.lormerex.script;

import com.stardust.pio.PFiles;

import java.io.File;

/**
 * A script read from a file.
 */
public class JavaScriptFileSource extends JavaScriptSource {
    private final File file;

    public JavaScriptFileSource(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getScript() {
        return PFiles.read(file);
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}

/*
 * Reads files and assets whole as UTF-8 text and copies asset folders to disk. Every IOException
 * is rethrown as UncheckedIOException, so callers have no checked exceptions to handle.
 */
package com.stardust.pio;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * File and asset helpers.
 */
public final class PFiles {
    private PFiles() {
    }

    public static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // readAllBytes loads the whole file into memory before decoding it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String readAsset(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the asset folder's files (the given names, or all when null) into the folder, sub-folders too. */
    public static void copyAssetDir(AssetManager assets, String assetDir, String toDir, String[] names) {
        try {
            // Creates toDir and any missing parents before copying.
            new File(toDir).mkdirs();
            // names narrows the copy only at the top level, because the recursion passes null so
            // that each sub-folder is copied whole.
            for (String name : names == null ? assets.list(assetDir) : names) {
                String assetPath = assetDir + "/" + name;
                String[] children = assets.list(assetPath);
                // A path that lists children is taken as a folder and copied recursively into a
                // sub-folder of the same name under toDir.
                if (children != null && children.length > 0) {
                    copyAssetDir(assets, assetPath, new File(toDir, name).getPath(), null);
                    continue;
                }
                // Both streams close even when the write fails, and an existing file of that name
                // is overwritten.
                try (InputStream in = assets.open(assetPath);
                     OutputStream out = new FileOutputStream(new File(toDir, name))) {
                    out.write(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

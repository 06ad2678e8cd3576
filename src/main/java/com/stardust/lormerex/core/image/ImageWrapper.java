package com.stardust.lormerex.core.image;

import android.graphics.Bitmap;

/**
 * An image that scripts work with.
 */
public final class ImageWrapper {
    /**
     * Never null, since ofBitmap is the only way to build one and it returns null instead.
     */
    public final Bitmap bitmap;

    private ImageWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Wraps the bitmap; null when there is none, as when a stream could not be decoded. */
    public static ImageWrapper ofBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new ImageWrapper(bitmap);
    }
}

/*
 * Reactive mapping step that calls AppUtils.ensureWorkerThread, then decodes the given InputStream
 * into an image wrapper, closing the stream even when decoding throws.
 */
package app.permission.ui;

import android.graphics.BitmapFactory;

import app.common.base.util.AppUtils;

import com.stardust.lormerex.core.image.ImageWrapper;

import io.reactivex.functions.Function;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDecoder implements Function {
  public static final BitmapDecoder INSTANCE = new BitmapDecoder();

  @Override
  public final Object apply(Object t) throws IOException {
    InputStream is = (InputStream) t;
    AppUtils.ensureWorkerThread();
    try {
        return ImageWrapper.ofBitmap(BitmapFactory.decodeStream(is));
    } finally {
        // Closing here means the stream's ownership passes into apply.
        is.close();
    }
  }
}

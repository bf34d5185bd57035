package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for image sources: subclasses decide which requests they accept and produce a Result2. The
 * static helpers support a two-pass decode that reads bounds first and pixels second.
 */
public abstract class BaseRequestHandler {
    /**
     * Whether or not this {@link BaseRequestHandler} can handle a request with the given {@link Request}.
     */
    public abstract boolean canHandleRequest(Request data);

    /**
     * Loads an image for the given {@link Request}.
     *
     * @param request the data from which the image should be resolved.
     * @param networkPolicy the network policy flags for this request.
     */
    public abstract BaseRequestHandler.Result2 load(Request request, int networkPolicy) throws IOException;

    /**
     * Returns the retry count for this {@link BaseRequestHandler}.
     *
     * @return the number of allowed retries.
     */
    public int getRetryCount() {
        return 0;
    }

    /**
     * Returns {@code true} if the {@link BaseRequestHandler} should replay the request after an {@link
     * BaseRequestHandler#load(Request, int)} throws an {@link IOException}.
     *
     * @return {@code true} if the request should be replayed. Defaults to {@code false}.
     */
    public boolean supportsReplay() {
        return false;
    }

    /**
     * Returns whether the request should be retried for the given network state.
     *
     * @param airplaneMode whether or not the device is in air plane mode.
     * @param info instance of {@link NetworkInfo}.
     * @return {@code true} if it should be retried, {@code false} otherwise. Defaults to {@code false}.
     */
    public boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        return false;
    }

    /**
     * Returns null when the request has neither a target size nor a config, so decoding uses
     * platform defaults. With a target size, inJustDecodeBounds is set so the first decode only
     * fills outWidth and outHeight.
     */
    protected static BitmapFactory.Options createBitmapOptions(Request data) {
        final boolean justBounds = data.hasSize();
        final boolean hasConfig = data.config != null;
        BitmapFactory.Options options = null;
        if (justBounds || hasConfig) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = justBounds;
            if (hasConfig) {
                options.inPreferredConfig = data.config;
            }
        }
        return options;
    }

    /**
     * Null options mean a single full decode with no sizing pass.
     */
    static boolean isJustDecodeBounds(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options, Request request) {
        calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options, request);
    }

    /**
     * Sets inSampleSize to the floored ratio of source size to target size and clears
     * inJustDecodeBounds so the next decode reads pixels. Example: 4000x3000 into 1000x1000 gives
     * ratios 4 and 3; centerInside takes 4, otherwise 3. A zero target dimension means only the
     * other one is used.
     */
    protected static void calculateInSampleSize(int reqWidth, int reqHeight, int width, int height,
            BitmapFactory.Options options, Request request) {
        int sampleSize = 1;
        // Images already within the target keep sampleSize 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            if (reqHeight == 0) {
                sampleSize = (int) Math.floor((float) width / reqWidth);
            } else if (reqWidth == 0) {
                sampleSize = (int) Math.floor((float) height / reqHeight);
            } else {
                final int heightRatio = (int) Math.floor((float) height / reqHeight);
                final int widthRatio = (int) Math.floor((float) width / reqWidth);

                if (request.centerInside) {
                    sampleSize = Math.max(heightRatio, widthRatio); // this keeps one dimension
                } else {
                    // The minimum can be 0 when only one side exceeds its target: 1200x500 into
                    // 1000x1000 gives 0. BitmapFactory treats values below 1 as 1.
                    sampleSize = Math.min(heightRatio, widthRatio); // this keeps both dimensions
                }
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
    }

    /**
     * Load outcome holding exactly one of a decoded bitmap or a raw stream, plus where it came
     * from and its EXIF orientation.
     */
    public static final class Result2 {
        private final Picasso.LoadedFrom loadedFrom;
        private final Bitmap bitmap;
        private final InputStream stream;
        private final int exifOrientation;

        public Result2(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // The two-argument constructors always pass orientation 0.
            this(Utils.checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
        }

        public Result2(InputStream stream, Picasso.LoadedFrom loadedFrom) {
            this(null, Utils.checkNotNull(stream, "stream == null"), loadedFrom, 0);
        }

        public Result2(Bitmap bitmap, InputStream stream, Picasso.LoadedFrom loadedFrom, int exifOrientation) {
            // exactly one of bitmap and stream must be set
            if ((stream != null) == (bitmap != null)) {
                throw new AssertionError();
            }
            this.bitmap = bitmap;
            this.stream = stream;
            this.loadedFrom = Utils.checkNotNull(loadedFrom, "loadedFrom == null");
            this.exifOrientation = exifOrientation;
        }

        /**
         * Returns resultant {@link Bitmap}.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Returns resultant {@link InputStream}.
         */
        public InputStream getStream() {
            return stream;
        }

        public Picasso.LoadedFrom getLoadedFrom() {
            return loadedFrom;
        }

        int getExifOrientation() {
            return exifOrientation;
        }
    }
}

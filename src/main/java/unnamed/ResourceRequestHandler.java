/*
 * Loads bitmaps from Android resources. When a target size is set, it decodes once for bounds only
 * so that the second decode can be downsampled.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.io.IOException;

/**
 * A {@link unnamed.BaseRequestHandler} for loading images from local resource IDs or
 * {@link ContentResolver#SCHEME_ANDROID_RESOURCE} URIs.
 */
public class ResourceRequestHandler extends BaseRequestHandler {
    private final Context context;

    public ResourceRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // A nonzero resourceId is enough; otherwise the uri must use the android.resource scheme.
        return data.resourceId != 0 ? true : ContentResolver.SCHEME_ANDROID_RESOURCE.equals(data.uri.getScheme());
    }

    @Override
    public Result2 load(Request request, int networkPolicy) throws IOException {
        Resources res = Utils.getResources(context, request);
        int id = Utils.getResourceId(res, request);
        // Results are always tagged as loaded from disk.
        return new Result2(decodeResource(res, id, request), Picasso.LoadedFrom.DISK);
    }

    private static Bitmap decodeResource(Resources resources, int id, Request data) {
        final BitmapFactory.Options options = createBitmapOptions(data);
        if (isJustDecodeBounds(options)) {
            BitmapFactory.decodeResource(resources, id, options);
            // calculateInSampleSize also clears inJustDecodeBounds. For example, a 1000×800 image
            // with a 250×200 target gives ratios 4 and 4, so inSampleSize becomes 4.
            calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
        }
        return BitmapFactory.decodeResource(resources, id, options);
    }
}

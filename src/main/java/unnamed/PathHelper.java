package unnamed;

import com.tuyasmart.stencil.app.StencilApp;

/**
 * Where device panels (h5/, rn/) and cached files live.
 */
public final class PathHelper {

    public static String getBasePath() {
        return StencilApp.context.getFilesDir().getAbsolutePath() + "/panel";
    }

    public static String getCacheRoot() {
        return StencilApp.context.getCacheDir().getAbsolutePath() + java.io.File.separator;
    }
}

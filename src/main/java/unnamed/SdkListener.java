package unnamed;

import android.content.Context;

import com.tuya.smart.sdk.api.ITuyaSdkListener;
import com.tuyasmart.stencil.app.StencilApp;

/**
 * The app's listener on the cloud SDK, for the environment it was started in.
 */
public class SdkListener implements ITuyaSdkListener {
    private final Context context;
    private final StencilApp.EnvConfig env;

    public SdkListener(Context context, StencilApp.EnvConfig env) {
        this.context = context;
        this.env = env;
    }
}

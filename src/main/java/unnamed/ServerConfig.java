/*
 * Chooses a pair of H5 config URLs once, from the environment given to the constructor, and on
 * each getH5Url call returns one of them based on the network region current at that moment.
 */
package unnamed;

import android.support.v4.util.Pair;

import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuyasmart.stencil.app.StencilApp;

public class ServerConfig {
    // first: URL for the AY region, second: URL for all other regions
    private Pair<String, String> h5Urls;
    private StencilApp.EnvConfig env;

    public ServerConfig(StencilApp.EnvConfig env) {
        this.env = env;
        selectUrls();
    }

    private void selectUrls() {
        switch (env) {
            case DAILY:
                setUrls("http://a.daily.alpha.example/h5.json",
                        "http://a.us.alpha.example/h5.json");
                break;
            case PREVIEW:
                setUrls("http://a.cn.alpha.example/h5.json",
                        "http://a.us.alpha.example/h5.json");
                break;
            // ONLINE and any other environment not listed fall through to this pair.
            default:
                setUrls("http://a.beta.example/h5.json",
                        "http://a.gamma.example/h5.json");
                break;
        }
    }

    public StencilApp.EnvConfig getEnv() {
        return env;
    }

    private void setUrls(String aliyun, String amazon) {
        h5Urls = new Pair<>(aliyun, amazon);
    }

    public String getH5Url() {
        // Region is read on every call, so a later region switch changes the URL returned without
        // rebuilding this object.
        return TuyaSmartNetWork.getRegion() == TuyaSmartNetWork.RegionConfig.AY ?
            h5Urls.first : h5Urls.second;
    }
}

package unnamed;

import java.io.File;

/**
 * Whether a device's H5 panel files are on the phone.
 */
public final class RnPanelChecker {

    public static boolean isH5PanelPresent(String uiPath) {
        return new File(PathHelper.getBasePath() + "/h5/" + uiPath + "/index.html").exists();
    }
}

package unnamed;

import com.tuyasmart.stencil.global.model.I18nUpdateModel;

import java.io.File;

/**
 * Which kind of panel (React Native or H5) a ui path is, whether its files are on the phone, and
 * whether a product's language package is loaded.
 */
public final class I18nManager {

    public static void setRnPanel(String uiPath, boolean rn) {
        SpUtil.putBoolean("panel_rn_" + uiPath, rn);
    }

    public static boolean isPanelDownloaded(String uiPath) {
        String kind = SpUtil.getBoolean("panel_rn_" + uiPath) ? "/rn/" : "/h5/";
        return new File(PathHelper.getBasePath() + kind + uiPath).isDirectory();
    }

    public static boolean isI18nReady(String productId, long i18nTime) {
        return I18nUpdateModel.isLoaded(productId, i18nTime);
    }
}

package com.tuyasmart.stencil.global.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SDK's panel language-package loader (obfuscated names kept). The stand-in
 * cloud has packages for every product: loading one records its time.
 */
public class I18nUpdateModel {
    private static final Map<String, Long> loaded = new HashMap<>();
    private String productId;
    private long i18nTime;

    public interface I18nUpdateListener {
        void a();

        void a(String errorCode, String errorMsg);
    }

    public static synchronized boolean isLoaded(String productId, long i18nTime) {
        Long time = loaded.get(productId);
        return time != null && time >= i18nTime;
    }

    public void a(String productId, long i18nTime) {
        this.productId = productId;
        this.i18nTime = i18nTime;
    }

    public void a(I18nUpdateListener l) {
        if (productId == null) {
            l.a("NO_PRODUCT", "No product given");
            return;
        }
        synchronized (I18nUpdateModel.class) {
            loaded.put(productId, i18nTime);
        }
        l.a();
    }
}

package com.tuya.smart.android.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.CloudHome;

/**
 * Stand-in for the cloud SDK's API client. Calls are answered by the in-memory home
 * (CloudHome.api) and delivered on the main thread, unless onDestroy came first.
 */
public class Business {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public interface ResultListener<T> {
        void onFailure(BusinessResponse response, T result, String apiName);

        void onSuccess(BusinessResponse response, T result, String apiName);
    }

    protected <T> void asyncRequest(final ApiParams params, final Class<T> clazz, final ResultListener<T> listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                Object answer;
                try {
                    answer = CloudHome.get().api(params);
                } catch (CloudHome.ApiException e) {
                    listener.onFailure(new BusinessResponse(false, e.code, e.getMessage()), null, params.getApiName());
                    return;
                }
                T result = clazz == null || clazz.isInstance(answer) ? (T) answer
                        : JSON.parseObject(JSON.toJSONString(answer), clazz);
                listener.onSuccess(new BusinessResponse(true, null, null), result, params.getApiName());
            }
        });
    }

    protected void asyncRequest(ApiParams params, ResultListener listener) {
        asyncRequest(params, null, listener);
    }

    protected void asyncRequestBoolean(ApiParams params, ResultListener<Boolean> listener) {
        asyncRequest(params, Boolean.class, listener);
    }

    public void onDestroy() {
        destroyed = true;
    }
}

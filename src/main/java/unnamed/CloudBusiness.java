/*
 * Issues the app's cloud requests: each method builds an ApiParams with an API name and version,
 * adds form fields, and passes it to the inherited asyncRequest, which delivers a result of the
 * given class to the caller's listener. All calls are asynchronous and return before any response.
 * Every method except parseQrCode marks the request as needing a logged-in session. registerPush
 * is the only one without a caller listener; it supplies its own, which only logs.
 */
package unnamed;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuyasmart.stencil.bean.DevVirtualAdd;
import com.tuyasmart.stencil.bean.FileUrlBean;
import com.tuyasmart.stencil.bean.StorageSign;
import com.tuyasmart.stencil.bean.scan.ScanBean;

public class CloudBusiness extends Business{


    /**
     * 注册推送
     */
    public void registerPush(String pushToken, int isEnglish, String umengToken, String pushProvider) {
        L.d("PushRegister","pushToken-->"+pushToken+"isEnglish-->"+isEnglish+"umengToken--->"+umengToken+"pushProvider--->"+pushProvider);
        // Registers this device for push on the server; pushVersion is fixed and the model comes
        // from the device build.
        ApiParams apiParams = new ApiParams("b.m.device.register", "3.0");
        apiParams.putPostData("pushToken", pushToken);
        apiParams.putPostData("pushVersion", "1.0");
        apiParams.putPostData("isEnglish", isEnglish);
        apiParams.putPostData("model", android.os.Build.MODEL);
        apiParams.putPostData("dmToken", umengToken);
        apiParams.putPostData("pushProvider", pushProvider);

        apiParams.setSessionRequire(true);

        // The reply here is handled by casting the payload to a fastjson JSONObject and logging;
        // nothing reaches the caller.
        asyncRequest(apiParams, new ResultListener() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Object o, String errorMsg) {
                onRegisterFailure(businessResponse, (JSONObject)o, errorMsg);

            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Object o, String errorMsg) {
                onRegisterSuccess(businessResponse, (JSONObject)o, errorMsg);
            }
            public void onRegisterFailure(BusinessResponse bizResponse, JSONObject result, String errorMsg){
                // Logs the message held by the response object rather than the errorMsg argument.
                Log.d("PushRegister","register to server fail:"+bizResponse.getErrorMsg());
            }
            public void onRegisterSuccess(BusinessResponse bizResponse, JSONObject result, String errorMsg){
                Log.d("PushRegister","register to server success:"+errorMsg);
            }
        });
    }

    /**
     * 虚拟设备绑定
     */
    public void addVirtualDevice(String productId, String token, Business.ResultListener<DevVirtualAdd> listener) {
        // productId and token are sent as given; the reply is parsed into DevVirtualAdd.
        ApiParams apiParams = new ApiParams("s.m.dev.virtual.add", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("productId", productId);
        apiParams.putPostData("token", token);

        asyncRequest(apiParams, DevVirtualAdd.class, listener);
    }

    /**
     * 获取上传签名
     */
    public void getUploadSign(String uploadFileName, String type, String method, String biz,
                              Business.ResultListener<StorageSign> listener) {
        // Asks for a signature to upload a file; type, method and biz are forwarded unchanged and
        // the reply is parsed into StorageSign.
        ApiParams apiParams = new ApiParams("tuya.m.storage.upload.sign", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uploadFileName", uploadFileName);
        apiParams.putPostData("type", type);
        apiParams.putPostData("method", method);
        apiParams.putPostData("biz", biz);

        asyncRequest(apiParams, StorageSign.class, listener);
    }

    /**
     * 更新用户信息接口
     */
    public void updateUser(String nickName, String headPic, Business.ResultListener<String> listener) {
        // nickname and headImg are the server's field names for the two arguments; the reply is
        // delivered as a String.
        ApiParams apiParams = new ApiParams("tuya.m.user.update", "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("nickname", nickName);
        apiParams.putPostData("headImg", headPic);

        asyncRequest(apiParams, String.class, listener);
    }

    public void parseQrCode(String url, Business.ResultListener<ScanBean> listener){
        // The only request here that does not call setSessionRequire(true); the scanned text goes
        // in the code field.
        ApiParams apiParams = new ApiParams("tuya.m.qrcode.parse", "1.0");
        apiParams.putPostData("code", url);
        asyncRequest(apiParams, ScanBean.class, listener);
    }

    public void getObjUploadSign(String cloudKey, String uploadFileName, String fileType, Business.ResultListener<StorageSign> listener) {
        // Object-storage sign request keyed by cloudKey; fileType is sent as contentType.
        ApiParams apiParams = new ApiParams("tuya.m.obj.storage.upload.sign", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uploadFileName", uploadFileName);
        apiParams.putPostData("key", cloudKey);
        apiParams.putPostData("contentType", fileType);
        asyncRequest(apiParams, StorageSign.class, listener);
    }

    public void putObject(String cloudKey, String cloudPath, long fileSize, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.obj.storage.put", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("key", cloudKey);
        // meta is sent as a JSON string, not a nested object: a fileSize of 2048 gives
        // {"fileSize":2048}.
        JSONObject metaData = new JSONObject();
        metaData.put("fileSize", fileSize);
        apiParams.putPostData("meta", metaData.toJSONString());
        apiParams.putPostData("cloudPath", cloudPath);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void getObjUrl(String cloudKey, Business.ResultListener<FileUrlBean> listener) {
        // Looks up the stored object by the same key field as the upload calls and parses the
        // reply into FileUrlBean.
        ApiParams apiParams = new ApiParams("tuya.m.obj.storage.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("key", cloudKey);
        asyncRequest(apiParams, FileUrlBean.class, listener);
    }

}

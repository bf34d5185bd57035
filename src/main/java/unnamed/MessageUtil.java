package unnamed;

import android.os.Message;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.http.BusinessResponse;

/**
 * Handler messages for the models: obj is the payload itself, or a Result carrying an error (code,
 * text) and optionally the payload it concerns.
 */
public final class MessageUtil {

    public static Message getMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        return msg;
    }

    public static Message getMessage(int what, BusinessResponse response) {
        return getMessage(what, response.getErrorCode(), response.getErrorMsg(), null);
    }

    public static Message getMessage(int what, BusinessResponse response, Object obj) {
        return getMessage(what, response.getErrorCode(), response.getErrorMsg(), obj);
    }

    public static Message getMessage(int what, String code, String error) {
        return getMessage(what, code, error, null);
    }

    public static Message getMessage(int what, String code, String error, Object obj) {
        Result result = new Result();
        result.errorCode = code;
        result.error = error;
        result.obj = obj;
        return getMessage(what, (Object) result);
    }
}

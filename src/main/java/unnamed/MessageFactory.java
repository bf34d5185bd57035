package unnamed;

import android.os.Message;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.http.BusinessResponse;

/**
 * The same handler messages as MessageUtil, under the names the other models use.
 */
public final class MessageFactory {

    public static Message getMessage(int what, Object obj) {
        return MessageUtil.getMessage(what, obj);
    }

    public static Message getMessage(int what, BusinessResponse response) {
        return MessageUtil.getMessage(what, response);
    }

    /** obj wrapped in a Result. */
    public static Message getResultMessage(int what, Object obj) {
        Result result = new Result();
        result.obj = obj;
        return MessageUtil.getMessage(what, result);
    }

    public static Message getErrorMessage(int what, String code, String error) {
        return MessageUtil.getMessage(what, code, error);
    }
}

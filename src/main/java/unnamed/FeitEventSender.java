package unnamed;

import com.tuya.smart.android.base.event.BaseEventSender;

/**
 * Wraps any object in a FeitEventModel and posts it through the inherited send.
 */
public class FeitEventSender extends BaseEventSender {
    public static void sendData(Object data){
        FeitEventModel model = new FeitEventModel();
        model.setData(data);
        send(model);
    }
}

package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.tuya.gcmpushsdk.IPushListener;
import com.tuya.gcmpushsdk.ITokenListener;
import com.tuya.gcmpushsdk.RegisterationIntentService;

import java.io.IOException;

/**
 * A single instance per process holds the messaging client, the sender id and both listeners.
 */
public class GcmManager {

    private static GcmManager instance;

    public GoogleCloudMessaging gcm;

    protected String senderId;

    private ITokenListener tokenListener;

    private IPushListener pushListener;

    private GcmManager() {

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static GcmManager getInstance() {
        if (instance == null) {
            instance = new GcmManager();
        }
        return instance;
    }


    /**
     * Initializes the cloud messaging instance and keeps the sender id
     * used for registration.
     */
    public void init(Context context, String senderId) {
        gcm = GoogleCloudMessaging.getInstance(context);
        this.senderId = senderId;
    }

    /**
     * Starts the registration service with the stored sender id.
     */
    public void startRegistration(Context context) {
        // Call init first. Otherwise the "senderId" extra is null.
        Intent intent = new Intent(context, RegisterationIntentService.class);
        intent.putExtra("senderId", senderId);
        context.startService(intent);
    }

    /**
     * Deletes the instance id of this app.
     */
    public void deleteInstanceId(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            // A failure is only printed. The caller is not told that deletion did not happen.
            instanceID.deleteInstanceID();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the listener that is notified when a token is received.
     */
    public void setTokenListener(ITokenListener listener) {
        tokenListener = listener;
    }

    /**
     * Sets the listener that receives dispatched push messages.
     */
    public void setPushListener(IPushListener listener) {
        this.pushListener = listener;
    }

    /**
     * With no listener set, the message is dropped rather than queued.
     */
    public void dispatchPush(PushMessage message) {
        if (pushListener != null) {
            pushListener.a(message);
        }
    }

    /**
     * Without a token listener, the token is only logged and then lost.
     */
    public void onTokenReceived(String token) {
        Log.d("GcmManager", "token-->" + token);
        if (tokenListener != null)
            tokenListener.a(token);
    }


}

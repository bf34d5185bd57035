/*
 * Wraps four router actions. Each call builds ActionParams naming a provider ("PersonalProvider"
 * or "HomeProvider") and an action, adds its arguments, and passes them to the inherited a method.
 * The two URL getters return that method's String result as is, while the group actions attach the
 * Context and return nothing.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.router.ActionBusiness;

public class PanelActionBusiness extends ActionBusiness {

    public String getEchoUrl(String title){

        ActionParams params = new ActionParams("PersonalProvider", "getEchoUrl");
        params.put("title",title);
        return a(params,String.class);
    }

    public String getGoogleUrl(String title){

        ActionParams params = new ActionParams("PersonalProvider", "getGoogleUrl");
        params.put("title",title);
        return a(params,String.class);
    }
    public void createGroup(Context context, String pid, String devId){
        ActionParams params = new ActionParams("HomeProvider", "createGroup");
        params.put("productId",pid);
        params.put("devId",devId);
        params.setContext(context);
        a(params);
    }

    public void editGroup(Context context, long groupId){
        ActionParams params = new ActionParams("HomeProvider", "editGroup");
        params.put("groupId",Long.valueOf(groupId));
        params.setContext(context);
        a(params);
    }
}

/*
 * Builds the empty-state background shown on the home device list. It inflates the layout once and
 * caches it, then binds an add-device button and an "experience" link that each record a tracking
 * event before navigating. The experience link and the scene tip are shown or hidden according to
 * AppFeatureConfig.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.R;
import com.tuya.smart.home.white.view.IHomeBackgroundView;

public class HomeBackgroundManager implements IHomeBackgroundView {

    private final Context context;
    private View contentView;
    private TextView experienceText;
    private View sceneTipView;

    public HomeBackgroundManager(Context context){
        this.context = context;
    }

    public View createView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
        // Later calls return the cached view and ignore the new inflater, container and attach
        // flag.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.white_home_background_view, container, attachToRoot);
            bindViews(contentView);
        }
        return contentView;
    }

    private void bindViews(View contentView) {
        View mDevAddButton = contentView.findViewById(R.id.btn_add_dev);
        experienceText = (TextView) contentView.findViewById(R.id.goto_experience);
        experienceText.setCompoundDrawablePadding(15);
        sceneTipView =  contentView.findViewById(R.id.cv_none_device_scene_tip);

        mDevAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerUtil.track(context, "device_add");
                // Both click handlers cast the context to Activity, so this manager must be built
                // with an Activity context.
                new DeviceAddNavigator().addDevice((Activity) context);
            }
        });
        experienceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerUtil.track(context, "event_experience_in_device_list");
                ActivityRouter.startActivity((Activity) context, UrlResolver.getInstance().resolve("experience"), 0, false);
            }
        });

        // The experience link is set to gone when unsupported, while the scene tip uses
        // ViewVisibilityUtil.hide instead.
        if (AppFeatureConfig.get(context).isSupportExperience()) {
            ViewVisibilityUtil.show(contentView.findViewById(R.id.goto_experience));
        } else {
            ViewVisibilityUtil.gone(contentView.findViewById(R.id.goto_experience));
        }
        L.d("HomeBackgroundManager", "isSupportScene--" + AppFeatureConfig.get(context).isSupportSceneShortCut());
        if (AppFeatureConfig.get(context).isSupportSceneShortCut()) {
            ViewVisibilityUtil.show(sceneTipView);
        } else {
            ViewVisibilityUtil.hide(sceneTipView);
        }
    }
}

/*
 * Lets the user pick between turning a device on or off in the option screen. The option string
 * holds one '0' or '1' per entry, in the order open then close. setOption and bindAdapter must run
 * before clicks, because onItemClick reads the string and redraws the stored adapter. confirm
 * returns the string under "extra_on_off" and finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tuya.smart.panel.alarm.adapter.AlarmOptionAdapter;
import com.tuyasmart.stencil.R;

import java.util.ArrayList;

public class DeviceOnOffPresenter extends AlarmOptionPresenter {

    public ArrayList<Integer> options;
    private final Activity activity;
    private String option;
    private AlarmOptionAdapter adapter;

    public DeviceOnOffPresenter(Activity activity) {
        super(activity);
        this.activity = activity;
        options = new ArrayList<>();
        options.add(R.string.open_device);
        options.add(R.string.close_device);
    }

    @Override
    public void confirm() {
        Intent intent = new Intent();
        intent.putExtra("extra_on_off", option);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();

    }

    @Override
    public void bindAdapter(AlarmOptionAdapter adapter) {
        this.adapter = adapter;
        adapter.setOptionList(options, option);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setupToolbar(Toolbar toolbarTopView) {
        toolbarTopView.setTitle(R.string.device_on_off);
    }


    @Override
    public void setOption(String option) {
        this.option = option;
    }

    @Override
    public void onItemClick(View view, int position) {

        // Only an unselected entry changes anything. With "01", clicking position 0 gives "10",
        // while clicking position 1 keeps "01", so one entry always stays selected.
        if (option.charAt(position) == '0') {
            if (position == 0) {
                option = "10";
            } else {
                option = "01";
            }
        }
        adapter.setOptionList(options, option);
        adapter.notifyDataSetChanged();
    }
}

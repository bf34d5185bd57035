package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.panel.alarm.adapter.AlarmOptionAdapter;
import com.tuyasmart.stencil.R;

import java.util.ArrayList;

/**
 * Day picker. The repeat string has seven '0' or '1' characters, and character i belongs to
 * WEEK_DAYS[i].
 */
public class ChooseDayPresenter extends AlarmOptionPresenter {


    /**
     * Sunday comes first so each index matches its character position in the loops string.
     */
    private static final int[] WEEK_DAYS = new int[]{R.string.sunday, R.string.monday, R.string.tuesday
            , R.string.wednesday, R.string.thursday
            , R.string.friday, R.string.saturday};
    private ArrayList<Integer> dayNames;
    private String repeatMode;
    private Activity activity;

    public ChooseDayPresenter(Activity activity) {
        super(activity);
        this.activity = activity;
        initDayNames();
    }

    /**
     * Init the names of days.
     */
    private void initDayNames() {
        dayNames = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            dayNames.add(WEEK_DAYS[i]);
        }
    }

    /**
     * Load the days chosen by the user, one '0' or '1' per day of the week.
     *
     * @param mode
     */
    @Override
    public void setOption(String mode) {
        this.repeatMode = mode;
    }

    @Override
    public void setupToolbar(Toolbar view) {
        view.setTitle(R.string.repeat);
    }

    /**
     * Flips the clicked day, e.g. "0100000" with position 3 becomes "0101000". The check mark,
     * taken from the view's tag, is hidden when the day was set before the click. repeatMode must
     * already hold seven characters.
     */
    @Override
    public void onItemClick(View v, int position) {

        View rightIcon = (View) v.getTag();
        char choose = repeatMode.charAt(position);
        rightIcon.setVisibility(choose == '1' ? View.GONE : View.VISIBLE);

        String prefix = repeatMode.substring(0, position);
        String suffix = "";
        if (position < 7) {
            suffix = repeatMode.substring(position + 1, 7);
        }
        repeatMode = prefix + (choose == '1' ? '0' : '1') + suffix;
    }

    /**
     * <p>The presenter of the choose day interface must handle the button click.</p>
     * <p> In this callback we will return the result to the caller activity.</p>
     */
    @Override
    public void confirm() {
        L.d("ChooseDayPresenter", "option");
        Intent intent = new Intent();
        intent.putExtra("extra_choose_day", repeatMode);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void bindAdapter(AlarmOptionAdapter alarmOptionAdapter) {
        // The adapter receives the current day string and shows the check marks from it.
        alarmOptionAdapter.setOptionList(dayNames, repeatMode);
        alarmOptionAdapter.notifyDataSetChanged();
    }
}

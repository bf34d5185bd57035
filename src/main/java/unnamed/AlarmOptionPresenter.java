package unnamed;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.panel.alarm.adapter.AlarmOptionAdapter;

/**
 * Base for option-list screens. In the shown subclasses, the choice is a string of '0' and '1'
 * characters with one flag per list item.
 */
public abstract class AlarmOptionPresenter extends BasePresenter {
    private final Activity activity;

    /**
     * The activity is kept private here, so subclasses hold their own reference to set results and
     * finish.
     */
    public AlarmOptionPresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Used to set the option which is choosen by the user in the user interface.
     * @param option
     */
    public abstract void setOption(String option);

    /**
     * Subclasses set the title shown for their option list.
     */
    public abstract void setupToolbar(Toolbar toolbar);


    /**
     * Callback should be called when the user confirm the final choice.
     */
    public abstract void confirm();

    /**
     * The presenter class does not know the implementation of the AlarmOptionAdapter
     * , so you should bind the adapter, and pass data and items of the adapter in the concrete AlarmOptionPresenter.
     *
     * @param adapter
     */
    public abstract void bindAdapter(AlarmOptionAdapter adapter);


    /**
     * Callback is used to listen to the item click event.
     * @param view
     * @param position
     */
    public abstract void onItemClick(View view, int position);
}

/*
 * Feeds a home header view. updateTip builds time text, greeting text and a sun or moon image
 * locally. refresh does that and then asks WeatherModel for weather, whose success comes back on
 * the handler as message 1. onDestroy also tears down the weather model.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.home.R;
import com.tuya.smart.home.white.view.IWeatherMicrophoneView;
import com.tuyasmart.stencil.bean.home.HomeTipBean;
import com.tuyasmart.stencil.bean.home.WeatherBean;

import java.util.Calendar;

public class HomeTipPresenter extends BasePresenter {

    private final Context context;
    private final IWeatherMicrophoneView view;
    private final WeatherModel weatherModel;

    public HomeTipPresenter(Context context, IWeatherMicrophoneView view) {
        this.context = context;
        this.view = view;
        weatherModel = new WeatherModel(this.context, mHandler);
    }

    public void refresh() {
        // The tip is shown at once, before any weather reply.
        updateTip();

        weatherModel.requestWeather();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 1 is the success code WeatherModel sends with the WeatherBean; its error code 2 is
            // not handled here and goes to the base class.
            case 1: {
                WeatherBean weatherBean = (WeatherBean) ((Result) (msg.obj)).getObj();
                view.a(weatherBean);
                break;
            }
        }
        return super.handleMessage(msg);
    }

    public void updateTip() {
        HomeTipBean homeTipBean = new HomeTipBean();
        homeTipBean.setTimeText(GreetingUtils.getTimeText());
        homeTipBean.setGreetText(GreetingUtils.getGreetText(context, Calendar.getInstance()));
        // The image follows isDaytime, which is computed apart from the Calendar used for the
        // greeting.
        if (GreetingUtils.isDaytime(context)) {
            homeTipBean.setImageId(R.drawable.white_ty_list_sunlight);
        } else {
            homeTipBean.setImageId(R.drawable.white_ty_list_moon);
        }
        view.a(homeTipBean);
    }

    public void openSpeech() {
        // The target activity is looked up by the route name "speech" each time this is called.
        Intent intent = new Intent(context, RouteManager.getInstance().getRouteClass("speech"));
        context.startActivity(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        weatherModel.onDestroy();
    }
}

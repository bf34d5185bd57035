package com.tuya.smart.home.white.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.home.R;
import com.tuyasmart.stencil.bean.home.HomeTipBean;
import com.tuyasmart.stencil.bean.home.WeatherBean;

import unnamed.HomeTipPresenter;
import unnamed.RouteManager;

/**
 * Stand-in for the SDK's home header: day/night image, time, greeting and weather from the
 * project's HomeTipPresenter, and a microphone button when a "speech" screen is routed.
 */
public class HomeTipView extends LinearLayout implements IWeatherMicrophoneView {
    private final HomeTipPresenter presenter;
    private final ImageView image;
    private final TextView tip;
    private final TextView weather;

    public HomeTipView(Context context) {
        super(context);
        setPadding(16, 16, 16, 16);
        image = new ImageView(context);
        addView(image, new LayoutParams(64, 64));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        tip = new TextView(context);
        weather = new TextView(context);
        texts.addView(tip);
        texts.addView(weather);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        presenter = new HomeTipPresenter(context, this);
        if (RouteManager.getInstance().getRouteClass("speech") != null) {
            Button mic = new Button(context);
            mic.setText("\uD83C\uDFA4");
            mic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.openSpeech();
                }
            });
            addView(mic);
        }
        presenter.refresh();
    }

    @Override
    public void a(WeatherBean w) {
        weather.setText(getContext().getString(R.string.cloudmore_weather, w.getCity(), w.getCondition(), w.getTemp()));
    }

    @Override
    public void a(HomeTipBean t) {
        tip.setText(t.getTimeText() + "  " + t.getGreetText());
        image.setImageResource(t.getImageId());
    }

    @Override
    protected void onDetachedFromWindow() {
        presenter.onDestroy();
        super.onDetachedFromWindow();
    }
}

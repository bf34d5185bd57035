package com.tuya.smart.home.white.view;

import com.tuyasmart.stencil.bean.home.HomeTipBean;
import com.tuyasmart.stencil.bean.home.WeatherBean;

/**
 * Stand-in for the SDK's home header view interface (obfuscated names kept).
 */
public interface IWeatherMicrophoneView {
    void a(WeatherBean weather);

    void a(HomeTipBean tip);
}

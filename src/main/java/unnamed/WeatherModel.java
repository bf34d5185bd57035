/*
 * Sends one weather query per requestWeather and reports through BaseModel to the handler: code 1
 * with the WeatherBean on success, code 2 with the response's error code and message otherwise.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuyasmart.stencil.bean.home.WeatherBean;

public class WeatherModel extends BaseModel {

    /**
     * Created once in the constructor and torn down in onDestroy.
     */
    private DevInfoBusiness weatherApi;


    public WeatherModel(Context ctx, SafeHandler handler) {
        super(ctx, handler);
        weatherApi = new DevInfoBusiness();
    }

    public void requestWeather() {
        Business.ResultListener<WeatherBean> listener = new Business.ResultListener<WeatherBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, WeatherBean weatherBean, String apiName) {
                resultError(2, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, WeatherBean weatherBean, String apiName) {
                // Only a result with both city and condition counts as success
                if (!TextUtils.isEmpty(weatherBean.getCity()) && !TextUtils.isEmpty(weatherBean.getCondition())) {

                    resultSuccess(1, weatherBean);
                } else {
                    // An incomplete bean is reported with the same code as a failed request,
                    // carrying whatever error fields the response holds.
                    resultError(2, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        };
        weatherApi.queryWeather(listener);
    }

    @Override
    public void onDestroy() {
        weatherApi.onDestroy();
    }
}

/*
 * Model behind the colour-temperature screen. It builds the device property and a device or group
 * channel through the two factories, sends temperature commands over that channel, and builds the
 * recommended-entry list for the view. recentColor is the shared state: isRecommendSelected
 * updates it from incoming colours, and getRecommendList reads it on each rebuild. reset connects
 * the channel and onDestroy disconnects it.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.tuya.feitpanel.R;
import com.tuya.feitpanel.model.IColorTemperatureModel;
import com.tuya.feitpanel.model.ICommunicateModel;
import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ColorTemperatureModel extends BaseModel implements IColorTemperatureModel{
    private List<RecommendBean> recommendList;
    /**
     * Labels for the four recommended entries. Index i pairs with presetColors[i], and the last
     * slot is the recent-colour entry.
     */
    private static final int[] textIds =new int[]{
            R.string.light_softwhite,R.string.light_coolwhite,
            R.string.light_daylight,R.string.light_recentcolor
    };
    private static final int[] presetColors=new int[]{
            0xFFFEEDBB, 0xFFFCFCFC, 0xFFD9EEFA, 0xFFFF0000
    };
    /**
     * Starts as the last preset and is replaced only through isRecommendSelected.
     */
    private int recentColor=presetColors[presetColors.length-1];
    private String uiName;
    private ICommunicateModel communicateModel;
    private IDeviceProperty deviceProperty;
    public ColorTemperatureModel(Context context, SafeHandler handler, String uiName, String devId, long extra_group_id) {
        super(context, handler);
        this.uiName=uiName;
        recommendList=new ArrayList<>();
        deviceProperty= DevicePropertyFactory.createProperty(uiName,devId);
        communicateModel= CommunicateModelFactory.create(devId,extra_group_id,deviceProperty);
    }
    /**
     * Three specific colour values are never stored. Any other value that differs from recentColor
     * replaces it and returns true, which callers use to decide whether to rebuild the list.
     * Repeating the current value returns false.
     */
    @Override
    public boolean isRecommendSelected(int color) {
        boolean changed=false;

        if(!(color==0x00FFFCE7||color==0xFFD2FFF4||color==0xFFFFFCE7)) {
            if(recentColor!=color) {
                recentColor = color;
                changed=true;
            }
        }

        return changed;
    }

    @Override
    public void onDestroy() {
        communicateModel.disconnect();

    }

    @Override
    public void reset() {
        communicateModel.connect();
    }

    @Override
    public boolean isOn() {
        return communicateModel.isConnected();
    }

    /**
     * percent is scaled to 0–255 and truncated, so 0.5 sends 127. The callback only logs the
     * outcome.
     */
    @Override
    public void setTemperaturePercent(float percent) {
        String dps=deviceProperty.formatTemperatureValue((int)(percent*255));
        Log.d("ColorTemperatureModel","requestTemperature "+dps+" percent "+percent);
        communicateModel.sendCommand(dps, new IControlCallback() {
            @Override
            public void onError(String code, String error) {
                L.d("ColorTemperatureModel","onError code "+code+" msg "+error);
            }

            @Override
            public void onSuccess() {
                L.d("ColorTemperatureModel","onSuccess ... ");
            }
        });

    }

    /**
     * uiName must be non-null, because both the equals call and the switch throw on null. An
     * unknown name leaves count at 0 and the list empty. With count 4, entries 0 and 1 are
     * temperature entries with the first two presets, entry 2 is a colour entry with the third
     * preset, and entry 3 shows recentColor.
     */
    private void buildRecommendList(){
        recommendList.clear();
        int count=0;
        if(uiName.equals("feitColorLight")) {
            buildSoftAndRecent();
        }else {
            switch (uiName) {
                case "feitWhiteLight":
                    count = 0;
                    break;
                case "feitDoubleLight":
                    count = 2;
                    break;
                case "feitRGBWCLight":
                    count = textIds.length;
                    break;
            }

            for (int i = 0; i < count; i++) {
                RecommendBean bean = new RecommendBean();

                if (i == presetColors.length - 1) {
                    bean.setColor(recentColor);
                } else {
                    bean.setColor(presetColors[i]);
                }
                bean.setName(mContext.getResources().getString(textIds[i]));
                if (i < 2)
                    bean.setType("type_temperature");
                else
                    bean.setType("type_color");

                recommendList.add(bean);
            }
        }
    }

    private void buildSoftAndRecent() {
        RecommendBean beanSoft=new RecommendBean();
        beanSoft.setColor(presetColors[0]);
        beanSoft.setName(mContext.getResources().getString(textIds[0]));
        beanSoft.setType("type_temperature");
        recommendList.add(beanSoft);

        RecommendBean beanRecent=new RecommendBean();
        beanRecent.setColor(recentColor);
        beanRecent.setName(mContext.getResources().getString(textIds[textIds.length-1]));
        beanRecent.setType("type_color");
        recommendList.add(beanRecent);
    }

    /**
     * Rebuilds on every call and returns the same list object, so a list kept from an earlier call
     * changes on the next call.
     */
    @Override
    public List<RecommendBean> getRecommendList() {
        buildRecommendList();
        return recommendList;
    }
}

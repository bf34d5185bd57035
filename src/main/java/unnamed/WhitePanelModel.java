/*
 * Model behind the white panel screen. It builds the property and channel through the factories
 * and keeps recentColor, like the colour-temperature model. Its recommended list also marks which
 * entry is active on the device, and it sends brightness and recommended-entry commands. The
 * property's colour mode decides whether brightness takes the colour path or the white path, and
 * isDimmable reports that same mode to the presenter.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.tuya.feitpanel.R;
import com.tuya.feitpanel.model.ICommunicateModel;
import com.tuya.feitpanel.model.IWhitePanelModel;
import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class WhitePanelModel extends BaseModel implements IWhitePanelModel{
    private List<RecommendBean> recommendList;
    private static final int[] textIds =new int[]{
            R.string.light_softwhite,R.string.light_coolwhite,
            R.string.light_daylight,R.string.light_recentcolor
    };
    private static final int[] presetColors=new int[]{
            0xFFFEEDBB, 0xFFFCFCFC, 0xFFD9EEFA, 0xFFFF0000
    };
    /**
     * Replaced only through isRecommendSelected. It serves as the recent entry's colour and as the
     * colour the match flag is tested against.
     */
    private int recentColor=presetColors[presetColors.length-1];
    private String uiName;
    private ICommunicateModel communicateModel;
    private IDeviceProperty deviceProperty;
    /**
     * devId and groupId go straight to the factories; any group id other than -1 selects the group
     * channel.
     */
    public WhitePanelModel(Context context, SafeHandler handler, String uiName, String devId,long groupId) {
        super(context, handler);
        this.uiName=uiName;
        recommendList=new ArrayList<>();
        deviceProperty= DevicePropertyFactory.createProperty(uiName,devId);
        communicateModel= CommunicateModelFactory.create(devId,groupId,deviceProperty);
    }


    @Override
    public boolean isOn() {
        return communicateModel.isConnected();
    }
    @Override
    public void reset(){
       communicateModel.connect();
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
     * ret holds four flags from fillDpStatus, and they stay false when the property is not a
     * LightDpsModel or the device is unknown. Entry i takes ret[i], so the white, colour and
     * temperature tests and then the recentColor match set the chosen state of entries 0 to 3.
     * With count 2 only the first two flags are used, and the path for the first ui name sets no
     * chosen flags.
     */
    private void buildRecommendList() {
        recommendList.clear();
        int count=0;
        if(uiName.equals("feitColorLight")){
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
            boolean[] ret=new boolean[]{false,false,false,false};
            if(deviceProperty instanceof LightDpsModel){
                ((LightDpsModel) deviceProperty).fillDpStatus(recentColor,ret);
            }

            for (int i = 0; i < count; i++) {
                RecommendBean bean = new RecommendBean();
                //判断对应位是否为active，如果是即为选中
                if(i==presetColors.length-1)
                    bean.setColor(recentColor);
                else{
                    bean.setColor(presetColors[i]);
                }
                bean.setName(mContext.getResources().getString(textIds[i]));
                if(i<2)
                    bean.setType("type_temperature");
                else
                    bean.setType("type_color");
                bean.setChoose(ret[i]);
                recommendList.add(bean);
            }
        }
    }

    /**
     * Uses the same rule as the colour-temperature model: three set values are skipped, and any
     * other new value replaces recentColor and returns true.
     */
    @Override
    public boolean isRecommendSelected(int intValue) {
        boolean changed=false;

        if(!(intValue==0x00FFFCE7||intValue==0xFFD2FFF4||intValue==0xFFFFFCE7)) {
            if(recentColor!=intValue) {
                recentColor = intValue;
                changed=true;
            }
        }

        return changed;
    }

    /**
     * Rebuilds from fresh device state and returns the shared list, which the next call clears.
     */
    @Override
    public List<RecommendBean> getRecommendList() {
        buildRecommendList();
        return recommendList;
    }

    /**
     * Errors are only logged; nothing is retried or reported to the view.
     */
    private void publishDps(String dps){
        communicateModel.sendCommand(dps, new IControlCallback() {
            @Override
            public void onError(String code, String error) {
               L.d("WhitePanelModel lumen","requestWhite onError code "+code+" msg "+error);
            }

            @Override
            public void onSuccess() {
               L.d("WhitePanelModel lumen","requestWhite onSuccess ... ");
            }
        });
    }

    /**
     * isColourMode() being true is taken to mean the property is a LightDpsModel, and the cast relies
     * on it. In colour mode the brightness is sent as a colour command built from recentColor;
     * otherwise it is sent as a white-mode percentage.
     */
    @Override
    public void setBrightnessPercent(float process) {

        String dps;
        Log.e("WhitePanelModel lumen","requestWhite process  "+process);
        if(deviceProperty.isColourMode()) {
            dps=((LightDpsModel) deviceProperty).buildColorLightDps(recentColor,process);
            Log.e("WhitePanelModel lumen","is ColorMode "+dps);
            publishDps(dps);
        }
        else {
            dps= deviceProperty.formatPercent(process);
            Log.e("WhitePanelModel lumen","is normal mode  "+dps);
            publishDps(dps);
        }
    }

    /**
     * Entries are told apart by their resource label. A colour entry labelled textIds[2] uses
     * formatDaylight, and other colour entries use formatColour. The temperature entry labelled
     * textIds[0] maps to SOFT, and any other maps to COOL. This depends on those strings staying
     * distinct in every locale.
     */
    @Override
    public void selectRecommend(RecommendBean bean) {
        // Colour entries send their own colour through formatDaylight or formatColour. Temperature
        // entries send only a preset level, so their stored colour is not sent.
        String dps;
        if("type_color".equals(bean.getType())){

            if(bean.getName().equals(mContext.getResources().getString(textIds[2]))){
                dps=deviceProperty.formatDaylight(bean.getColor());
            }else
                dps=deviceProperty.formatColour(bean.getColor());

        }else{
            if(bean.getName().equals(mContext.getResources().getString(textIds[0]))){
               dps= deviceProperty.formatTemperature(IDeviceProperty.Temprature.SOFT);
            }else{
               dps= deviceProperty.formatTemperature(IDeviceProperty.Temprature.COOL);
            }
        }
       Log.e("WhitePanelModel lumen","requestRecommend "+dps);
       publishDps(dps);

    }

    /**
     * Dimmable means the property reports colour mode, the same test that picks the colour branch
     * of setBrightnessPercent.
     */
    @Override
    public boolean isDimmable() {
        return deviceProperty.isColourMode();
    }

    @Override
    public void onDestroy() {
        communicateModel.disconnect();
    }
}

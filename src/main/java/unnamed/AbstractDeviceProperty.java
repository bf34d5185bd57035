/*
 * Maps a 0–1 slider fraction to a device brightness between getMinBrightness and getMaxBrightness,
 * and maps a brightness back to a fraction. It also supplies defaults: no colour mode and no mode
 * data point. Because of those defaults, setValue records lastValue only in subclasses that give a
 * mode data point id.
 */
package unnamed;

import com.tuya.feitpanel.utils.IDeviceProperty;

public abstract class AbstractDeviceProperty implements IDeviceProperty {
    protected String lastValue="";
    /**
     * The fraction is first cut to hundredths and then scaled into the range. With min 25 and max
     * 255, 0.567 becomes 0.56, and 25 + (int)128.8 gives 153.
     */
    protected int processToBrightness(float process){
        float adjustProcess=roundProcess(process);
        int result=getMinBrightness()+(int)((getMaxBrightness()-getMinBrightness())*(adjustProcess));
        return result;
    }

    public static float roundProcess(float originalProcess) {
        int calc=(int)(originalProcess*100);
        return calc*1f/100f;
    }

    abstract int getMinBrightness();
    abstract int getMaxBrightness();
    /**
     * Works as the inverse of processToBrightness but rounds up at the third decimal. With min 25
     * and max 255, brightness 141 gives 0.50434, so calc is 50 and calcP is 504. Since 504 % 10 is
     * 4, 0.51 is returned; digits past the third are ignored.
     */
    @Override
    public float getPercentOf(int brightness) {
        float process=(brightness-getMinBrightness())*1.0f/(getMaxBrightness()-getMinBrightness());
        int calc=(int)(process*100);
        int calcP=(int)(process*1000);
        if(calcP%10!=0)calc++;
        return calc*1f/100f;
    }

    @Override
    public boolean isColourMode() {
        return false;
    }

    @Override
    public int getModeDpId() {
        return -1;
    }

    @Override
    public void setValue(Object o) {
        // lastValue is recorded only by properties that override getModeDpId. The default of
        // -1 skips it.
        if(getModeDpId()!=-1){
            lastValue=String.valueOf(o);
        }
    }
}

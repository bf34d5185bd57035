package unnamed;

/**
 * Event carrying brightness after deviceProperty.getPercentOf, whether it came from the brightness
 * dp or the colour dp.
 */
public class BrightnessEventModel {
    float brightness;

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    public String toString() {
        return "BrightnessEventModel{" +
                "brightness=" + brightness +
                '}';
    }
}

package unnamed;

/**
 * Event carrying the raw colour-temperature dp integer, posted unchanged from the report through
 * FeitEventSender.
 */
public class ColorTemperatureEventModel {
    private int temperature;

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        return "ColorTemperatureEventModel{" +
                "temperature=" + temperature +
                '}';
    }
}

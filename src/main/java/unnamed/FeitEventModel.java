package unnamed;

/**
 * Envelope posted on the event bus; data holds the specific event model, such as a
 * SwitchEventModel.
 */
public class FeitEventModel {
    Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "FeitEventModel{" +
                "data=" + data +
                '}';
    }
}

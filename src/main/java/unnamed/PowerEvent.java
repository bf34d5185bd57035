/*
 * Event reporting a power on/off state for one target id.
 */
package unnamed;

public class PowerEvent {
    public PowerEvent(int targetId, boolean power) {
        this.targetId = targetId;
        this.power = power;
    }

    public int targetId;
    public boolean power;
}

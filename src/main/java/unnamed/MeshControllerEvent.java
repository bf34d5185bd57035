/*
 * Event carrying a mesh controller status code with an optional target id and UUID hash;
 * ScanController switches on status. Fields not passed to a constructor stay 0.
 */
package unnamed;

public class MeshControllerEvent {
    public int targetId;
    public int status;
    public int uuidHash;

    public MeshControllerEvent(int status) {
        this.status = status;
        targetId = 0;
        uuidHash = 0;
    }

    public MeshControllerEvent(int status, int targetId) {
        this.status = status;
        this.targetId = targetId;
    }

    public MeshControllerEvent(int status, int targetId, int uuidHash) {
        this.status = status;
        this.targetId = targetId;
        this.uuidHash = uuidHash;
    }

    @Override
    public String toString() {
        return "MeshControllerEvent{" +
                "targetId=" + targetId +
                ", status=" + status +
                ", uuidHash=" + uuidHash +
                '}';
    }
}

package unnamed;

/**
 * Plain data holder for one recommended colour entry: a colour int, a name, a type tag and a
 * selection flag, with a readable toString.
 */
public class RecommendBean {

    private int color;
    private String name;
    /**
     * New beans are tagged type_color until setType changes it.
     */
    private String type = "type_color";
    /**
     * Every bean starts unselected until setChoose is called.
     */
    private boolean isChoose = false;

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "RecommendBean{" +
                       "color=" + color +
                       ", name='" + name + '\'' +
                       ", type='" + type + '\'' +
                       ", isChoose=" + isChoose +
                       '}';
    }
}

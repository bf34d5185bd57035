/*
 * Holds one colour report split into RGB colour, hue, saturation and value fields, filled by
 * parseDpValue from a fixed-width hex string.
 */
package unnamed;

import android.text.TextUtils;

public class ColorEventModel {
    private int color;
    private int hue;
    private int saturate;
    private int value;
    /**
     * Defaults to true, so a model never passed through setHueChanged counts as a hue change.
     */
    private boolean isHueChanged = true;

    public void setHueChanged(boolean hueChanged) {
        isHueChanged = hueChanged;
    }

    public boolean isHueChanged() {
        return isHueChanged;
    }

    public int getColor() {
        return color;
    }

    /**
     * Slices characters 0–5, 6–9, 10–11 and 12–13, so a non-empty string shorter than 14
     * characters throws StringIndexOutOfBoundsException. A null or empty string resets only color
     * and leaves the other fields unchanged.
     */
    public void parseDpValue(String dpValue) {
        if(TextUtils.isEmpty(dpValue)) {
            color = 0;
        }
        else {
            String rgb = dpValue.substring(0, 6);
            color = ColorUtils.parseHex(rgb);

            String h = dpValue.substring(6, 10);
            hue = ColorUtils.parseHex(h);

            String s = dpValue.substring(10, 12);
            saturate = ColorUtils.parseHex(s);

            String v = dpValue.substring(12, 14);
            value = ColorUtils.parseHex(v);
        }
    }

    public int getHue() {
        return hue;
    }

    public int getSaturate() {
        return saturate;
    }

    public int getSaturatePercent() {
        // Maps 0–255 to 0–100 rounding up; for example, 128 gives ceil(50.2) = 51.
        return (int) Math.ceil(saturate * 100f / 255);
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ColorEventModel{" +
                "color=" + color +
                ", hue=" + hue +
                ", saturate=" + saturate +
                ", value=" + value +
                ", isHueChanged=" + isHueChanged +
                '}';
    }
}

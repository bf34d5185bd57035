package unnamed;

/**
 * Hex text of the colour data points to numbers.
 */
public final class ColorUtils {

    public static int parseHex(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /** Six hex digits RRGGBB to an opaque ARGB colour. */
    public static int parseHexColor(String hex) {
        return 0xFF000000 | Integer.parseInt(hex, 16);
    }
}

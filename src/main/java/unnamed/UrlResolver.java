package unnamed;

import android.content.Intent;
import android.net.Uri;

/**
 * Named app routes as view intents of the app's own scheme.
 */
public class UrlResolver {
    private static final UrlResolver instance = new UrlResolver();

    public static UrlResolver getInstance() {
        return instance;
    }

    public Intent resolve(String name) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tuyasmart://" + name));
    }
}

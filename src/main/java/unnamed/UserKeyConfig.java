package unnamed;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The OTA user key configuration, a properties file: {@code application_type} (1 or 4, the
 * application to update) and {@code otau_mode} (2 or 4 leave OTAU enabled).
 */
public class UserKeyConfig {
	private final Properties values = new Properties();

	public void load(String path) {
		try (InputStream in = new FileInputStream(path)) {
			load(in);
		} catch (IOException e) {
			Log.e("UserKeyConfig", "cannot read " + path + ": " + e);
		}
	}

	public void load(InputStream in) {
		try {
			values.load(in);
		} catch (IOException e) {
			Log.e("UserKeyConfig", "cannot read the user key configuration: " + e);
		}
	}

	public int getApplicationType() {
		return Integer.parseInt(values.getProperty("application_type", "1").trim());
	}

	public int getOtauMode() {
		return Integer.parseInt(values.getProperty("otau_mode", "0").trim());
	}
}

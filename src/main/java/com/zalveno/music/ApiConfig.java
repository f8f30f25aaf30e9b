package com.zalveno.music;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * The app's hidden strings. An encoded value is looked up in api.properties under the hex hash of
 * its array; it is never decoded here.
 */
public class ApiConfig {

	private static Properties values;

	/**
	 * Loads api.properties once, on first use. A missing resource or a failed read leaves the map
	 * empty, so every lookup then returns the default.
	 */
	private static synchronized Properties values() {
		if (values == null) {
			values = new Properties();
			InputStream input = ApiConfig.class.getResourceAsStream("/api.properties");
			try {
				if (input != null) {
					values.load(input);
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return values;
	}

	public static String decode(int[] encoded) {
		// The key is the hex of Arrays.hashCode, so arrays with equal contents always share one
		// entry.
		return get(Integer.toHexString(Arrays.hashCode(encoded)));
	}

	public static String get(String name) {
		return values().getProperty(name, "");
	}

	public static String getUserAgent() {
		return System.getProperty("http.agent");
	}
}

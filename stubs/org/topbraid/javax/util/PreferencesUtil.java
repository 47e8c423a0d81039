package org.topbraid.javax.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the host application's helpers that keep several values of one key in
 * properties: the values are stored under key.0, key.1 and so on.
 */
public class PreferencesUtil {

	public static List<String> getValues(Properties properties, String key) {
		List<String> values = new ArrayList<String>();
		for (String value; (value = properties.getProperty(key + "." + values.size())) != null;) {
			values.add(value);
		}
		return values;
	}

	public static void setKeys(Properties properties, String key, Collection<String> values) {
		int i = 0;
		for (String value : values) {
			properties.setProperty(key + "." + i++, value);
		}
	}
}

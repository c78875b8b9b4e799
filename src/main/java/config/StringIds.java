package config;

import info.cyvatix.cyvatix.R;

public abstract class StringIds {
	/**
	 * String resource id read by AppConfig; the text behind it is hidden and stays empty.
	 */
	public static final int stringIdE = R.string.string_id_e;
}

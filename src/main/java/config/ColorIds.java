package config;

import info.cyvatix.cyvatix.R;

public abstract class ColorIds {
	/**
	 * Colour resource ids of the fingerprint views.
	 */
	public static final int colorIdA = R.color.fingerprint_hint;
	public static final int colorIdB = R.color.fingerprint_warning;
	public static final int colorIdC = R.color.fingerprint_success;
	/**
	 * The same ids under the names the fingerprint views use (as pinned in res/values/public.xml).
	 */
	public static final int hintColor = colorIdA;
	public static final int warningColor = colorIdB;
	public static final int successColor = colorIdC;
}

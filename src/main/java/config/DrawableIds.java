package config;

import info.cyvatix.cyvatix.R;

public abstract class DrawableIds {
	/**
	 * Drawable resource ids of the fingerprint views.
	 */
	public static final int drawableIdA = R.drawable.ic_fingerprint;
	public static final int drawableIdB = R.drawable.ic_fingerprint_error;
	public static final int drawableIdC = R.drawable.ic_fingerprint_success;
	/**
	 * The same ids under the names the fingerprint views use (as pinned in res/values/public.xml).
	 */
	public static final int fingerprintIcon = drawableIdA;
	public static final int errorIcon = drawableIdB;
	public static final int successIcon = drawableIdC;
}

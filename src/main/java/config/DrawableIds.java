package config;

public abstract class DrawableIds {
	/**
	 * Fixed drawable resource ids that have to match the generated resources.
	 */
	public static final int drawableIdA = 2131230913;
	public static final int drawableIdB = 2131230914;
	public static final int drawableIdC = 2131230916;
	/**
	 * The same ids under the names the fingerprint views use (as pinned in res/values/public.xml).
	 */
	public static final int fingerprintIcon = drawableIdA;
	public static final int errorIcon = drawableIdB;
	public static final int successIcon = drawableIdC;
}

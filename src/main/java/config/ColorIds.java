package config;

public abstract class ColorIds {
	/**
	 * Fixed colour resource ids; they must match the generated resources they are used with.
	 */
	public static final int colorIdA = 2131099816;
	public static final int colorIdB = 2131100477;
	public static final int colorIdC = 2131100495;
	/**
	 * The same ids under the names the fingerprint views use (as pinned in res/values/public.xml).
	 */
	public static final int hintColor = colorIdA;
	public static final int warningColor = colorIdB;
	public static final int successColor = colorIdC;
}

package config;

import info.cyvatix.cyvatix.R;

public abstract class LayoutIds {
	/**
	 * Fixed layout resource ids that have to match the generated resources.
	 */
	public static final int layoutIdA = R.layout.fingerprint_dialog;
	/**
	 * layoutIdA under the name the fingerprint dialog uses (as pinned in res/values/public.xml).
	 */
	public static final int fingerprintDialog = layoutIdA;
	public static final int layoutIdB = 2131493230;
	public static final int layoutIdC = 2131493231;
	public static final int layoutIdD = 2131493232;
}

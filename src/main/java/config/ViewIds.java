package config;

import info.cyvatix.cyvatix.R;

public abstract class ViewIds {
	/**
	 * View ids of the fingerprint dialog's layout (fingerprint_dialog.xml).
	 */
	public static final int cancelButton = R.id.fingerprint_cancel;
	public static final int fingerprintContainer = R.id.fingerprint_container;
	public static final int fingerprintIcon = R.id.fingerprint_icon;
	public static final int fingerprintStatus = R.id.fingerprint_status;
}

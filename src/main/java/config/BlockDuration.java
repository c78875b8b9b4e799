/*
 * Constant string resource ids for the fingerprint dialog: the touch hint, the not-recognized and
 * success messages, the cancel label and the title.
 */
package config;

import info.cyvatix.cyvatix.R;

public abstract class BlockDuration {
	/**
	 * String resource ids of the fingerprint dialog's texts.
	 */
	public static final int touchSensorHint = R.string.fingerprint_status;
	public static final int notRecognized = R.string.fingerprint_not_recognized;
	public static final int fingerprintSuccess = R.string.fingerprint_success;
	public static final int cancel = R.string.fingerprint_cancel;
	public static final int dialogTitle = R.string.fingerprint_title;
}

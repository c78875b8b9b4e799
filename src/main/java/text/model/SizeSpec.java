/*
 * Builds SizeSpecImpl specs. ofHeight and ofWidth fix one side and match the parent on the other,
 * fill matches both and passes true, and none returns null.
 */
package text.model;

import android.view.ViewGroup;

import textimpl.SizeSpecImpl;

public abstract class SizeSpec {

	protected SizeSpec() {
	}

	public static SizeSpec ofHeight(int height) {
		return new SizeSpecImpl(ViewGroup.LayoutParams.MATCH_PARENT, height, false);
	}

	public static SizeSpec ofWidth(int width) {
		return new SizeSpecImpl(width, ViewGroup.LayoutParams.MATCH_PARENT, false);
	}

	public static SizeSpec fill() {
		return new SizeSpecImpl(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
	}

	public static SizeSpec none() {
		return null;
	}
}

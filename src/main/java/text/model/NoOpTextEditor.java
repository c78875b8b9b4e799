package text.model;

import textstyle.SpanStyle;
import textformat.Format;

/**
 * This text editor does not do anything (no-op), unless it's overridden.
 */
public abstract class NoOpTextEditor implements TextEditor {

	/**
	 * Every method here ignores its input or returns false, so subclasses override only what they
	 * support.
	 */
	@Override
	public void setSpanStyle(SpanStyle style) {
	}

	@Override
	public boolean applyFormat(Format format) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void clear() {
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public void insertText(CharSequence text) {
	}
}

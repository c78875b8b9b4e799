/*
 * Contract for an editable text unit: style and format setters, emptiness and undo checks,
 * clearing, insertion and range lookup.
 */
package text.model;

import textstyle.SpanStyle;
import textformat.Format;

public interface TextEditor {

	void setSpanStyle(SpanStyle style);

	boolean applyFormat(Format format);

	boolean isEmpty();

	void clear();

	boolean canUndo();

	SizeSpec rangeAt(TextPosition position);

	Format getFormat();

	void insertText(final CharSequence text);
}

/*
 * Describes a place in text by line, column, offset, index and owning editor.
 */
package text.model;

public interface TextPosition {

	boolean isValid();

	int getLine();

	CharSequence getSnippet();

	int getOffset();

	TextEditor getEditor();

	int getColumn();

	int getIndex();
}

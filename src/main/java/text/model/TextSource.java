/*
 * Pairs a character sequence with the editor that works on it.
 */
package text.model;

public interface TextSource {

	CharSequence getText();

	TextEditor getEditor();
}

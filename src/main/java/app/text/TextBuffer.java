/*
 * Reads characters and position, compares cursors, and copies ranges between commonmark Text
 * nodes.
 */
package app.text;

import org.commonmark.node.Text;

public interface TextBuffer {

    void copyRange(Text start, Text end, int count);

    int compare(TextCursor start, TextCursor end);

    char peekChar();

    int position();

    char lastChar();

}

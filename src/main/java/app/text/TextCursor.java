/*
 * Position within text: offset, length, and whether more text remains.
 */
package app.text;

public interface TextCursor {

    int offset();

    boolean hasMore();

    boolean isAtEnd();

    int length();

}

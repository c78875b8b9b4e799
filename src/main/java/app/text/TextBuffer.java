package app.text;

import event.EventEntry;

/**
 * Reads single characters and reports the current position as an int.
 */
public interface TextBuffer {

    void copyRange(EventEntry start, EventEntry end, int count);

    int compare(TextCursor start, TextCursor end);

    char peekChar();

    int position();

    char lastChar();

}

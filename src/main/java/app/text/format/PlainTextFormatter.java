package app.text.format;

/** A text formatter that returns the second string unchanged. */
public class PlainTextFormatter implements TextFormatter {
    @Override
    public CharSequence format(String newText, String oldText) {
        // Ignores newText entirely and returns oldText, which may be null.
        return oldText;
    }
}

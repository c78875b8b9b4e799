package app.text.format;

/** Turns a pair of strings into display text. */
public interface TextFormatter {
    /** Formats {@code oldText}, given {@code newText}. */
    CharSequence format(String newText, String oldText);
}

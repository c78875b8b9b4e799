/*
 * Counts how many values a preview parameter provider yields by walking its whole sequence;
 * countAllValues gives the same result by calling countValues.
 */
package app.preview;

import androidx.compose.ui.tooling.preview.PreviewParameterProvider;

import java.io.IOException;

import kotlin.sequences.SequencesKt;

/**
 * Counts the values supplied by a {@link PreviewParameterProvider}.
 */
public abstract class PreviewCounter {

    public static int countValues(PreviewParameterProvider values) throws IOException {
        // The count comes from iterating the sequence to its end, so the provider's values are
        // produced in full on each call.
        return SequencesKt.count(values.getValues());
    }

    public static int countAllValues(PreviewParameterProvider values) throws IOException {
        return countValues(values);
    }
}

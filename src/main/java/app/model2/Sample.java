/*
 * Immutable sample value that starts from either text or a byte payload through one of two public
 * factories; the caller then sets the remaining properties on the returned builder and calls
 * build().
 */
package app.model2;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Sample {

    /**
     * Private, so every builder starts from fromText or fromBytes with the text or the payload
     * already set.
     */
    private static SampleBuilder newBuilder() {
        return new AutoValue_Sample.Builder();
    }

    public static SampleBuilder fromText(String text) {
        return newBuilder().setText(text);
    }

    public static SampleBuilder fromBytes(byte[] data) {
        return newBuilder().setPayload(data);
    }

    /**
     * build() requires every property, code included, to be set, except the payload or text that
     * the other factory method leaves out.
     */
    public abstract Integer getCode();

    public abstract long getStart();

    public abstract long getEnd();

    public abstract Unit getUnit();

    @Nullable
    public abstract byte[] getPayload();

    @Nullable
    public abstract String getText();

    public abstract long getTimestamp();

    @AutoValue.Builder
    public static abstract class SampleBuilder {

        public abstract Sample build();

        public abstract SampleBuilder setCode(Integer code);

        public abstract SampleBuilder setStart(long start);

        public abstract SampleBuilder setEnd(long end);

        public abstract SampleBuilder setUnit(Unit unit);

        /**
         * Package-private like setText, so callers outside the package cannot set the other of
         * text or payload after using a factory.
         */
        abstract SampleBuilder setPayload(byte[] payload);

        abstract SampleBuilder setText(String text);

        public abstract SampleBuilder setTimestamp(long timestamp);
    }

}

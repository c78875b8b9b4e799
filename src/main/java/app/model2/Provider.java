/*
 * Immutable value pairing a data source with a platform, built through an AutoValue-generated
 * builder whose build() fails if either property is unset.
 */
package app.model2;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Provider {

    public static ProviderBuilder newBuilder() {
        return new AutoValue_Provider.Builder();
    }

    public abstract Source getSource();

    public abstract Platform getPlatform();

    public enum Platform {
        /**
         * Each constant carries a fixed integer code.
         */
        UNKNOWN(0),
        ANDROID_FIREBASE(23);

        private final int value;

        Platform(int value) {
            this.value = value;
        }
    }

    @AutoValue.Builder
    public static abstract class ProviderBuilder {

        public abstract Provider build();

        public abstract ProviderBuilder setSource(Source value);

        public abstract ProviderBuilder setPlatform(Platform value);
    }

}

/*
 * Builds JSON encoders from a registry of per-type encoders. The constructor installs value
 * encoders for String, Boolean and Date, plus a fallback that throws for every other type. Callers
 * can add or replace encoders through registerEncoder, either directly or through configure, and
 * can choose whether nulls are written. buildEncoder returns an encoder that, on each encode call,
 * hands the builder's current maps, fallback and null flag to a fresh JsonWriter, encodes the
 * object and flushes. Because those fields are read at call time, registrations made after
 * buildEncoder still apply to later encode calls.
 */
package app.json;

import encoderconfig.EncoderRegistry;
import encoderconfig.JsonConfigurator;
import proto.descriptor.EncodingException;
import proto.descriptor.JsonEncoder;
import proto.descriptor.ObjectEncoder;
import proto.descriptor.ObjectEncoderContext;
import proto.descriptor.ValueEncoder;
import proto.descriptor.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonWriterBuilder implements EncoderRegistry {

    // Default fallback: fails for any type without a registered encoder.
    private static final ObjectEncoder unsupportedEncoder = (obj, objectEncoderContext) -> {
        JsonWriterBuilder.throwUnsupported(obj, (ObjectEncoderContext) objectEncoderContext);

    };

    /**
     * No escaping or quoting happens here; the string goes to the context's add unchanged.
     */
    private static final ValueEncoder stringEncoder = (str, valueEncoderContext) -> {
        JsonWriterBuilder.encodeString((String) str, (ValueEncoderContext) valueEncoderContext);

    };

    private static final ValueEncoder booleanEncoder = (bool, valueEncoderContext) -> {
         JsonWriterBuilder.encodeBoolean((Boolean) bool, (ValueEncoderContext) valueEncoderContext);
    };

    /**
     * One shared instance serves every builder, so its formatter is guarded by the lock in
     * encodeDate.
     */
    private static final DateEncoder dateEncoder = new DateEncoder();
    /**
     * Maps a class to an ObjectEncoder. A class is held in at most one of this map and
     * typeEncoders, because each registerEncoder overload removes the class from the other map.
     */
    private final Map objectEncoders = new HashMap();
    private final Map typeEncoders = new HashMap();
    /**
     * Handed to JsonWriter for types with no registered encoder; set only in the constructor, to
     * the throwing encoder.
     */
    private ObjectEncoder fallbackEncoder;
    /**
     * False unless setSerializeNulls changes it; each JsonWriter gets the value current at encode
     * time.
     */
    private boolean serializeNulls;

    /**
     * Reports the type by its canonical class name in the EncodingException message.
     */
    private static void throwUnsupported(Object obj, ObjectEncoderContext objectEncoderContext) {
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }

    private static void encodeString(String str, ValueEncoderContext valueEncoderContext) throws IOException {
        valueEncoderContext.add(str);
    }

    private static void encodeBoolean(Boolean bool, ValueEncoderContext valueEncoderContext) throws IOException {
        valueEncoderContext.add(bool);
    }

    public JsonEncoder buildEncoder() {
        return new JsonEncoder() {
            @Override
            public void encode(Object obj, Writer outputStream) throws IOException {
                // A new JsonWriter is made per call, so no writer state carries from one encode to
                // the next.
                JsonWriter encoder = new JsonWriter(outputStream, JsonWriterBuilder.this.objectEncoders, JsonWriterBuilder.this.typeEncoders, JsonWriterBuilder.this.fallbackEncoder, JsonWriterBuilder.this.serializeNulls);
                encoder.encode(obj, false);
                // Flushes so buffered output reaches the Writer before returning; the Writer is
                // not closed here.
                encoder.flush();
            }
        };
    }

    public JsonWriterBuilder() {
        this.fallbackEncoder = unsupportedEncoder;
        this.serializeNulls = false;
        // The static types are ValueEncoder, so this overload stores these three in typeEncoders.
        registerEncoder(String.class, stringEncoder);
        registerEncoder(Boolean.class, booleanEncoder);
        registerEncoder(Date.class, dateEncoder);
    }

    public JsonWriterBuilder configure(JsonConfigurator configurator) {
        // The configurator gets this builder as the registry and may register encoders on it;
        // returning this allows chaining.
        configurator.configure(this);
        return this;
    }

    public JsonWriterBuilder setSerializeNulls(boolean serializeNulls) {
        this.serializeNulls = serializeNulls;
        return this;
    }

    @Override
    public JsonWriterBuilder registerEncoder(Class cls, ObjectEncoder objEncoder) {
        // The newest registration for a class wins whichever overload is used; for example, an
        // ObjectEncoder for String.class replaces the default string encoder.
        this.objectEncoders.put(cls, objEncoder);
        this.typeEncoders.remove(cls);
        return this;
    }


    public JsonWriterBuilder registerEncoder(Class cls, ValueEncoder valueEncoder) {
        this.typeEncoders.put(cls, valueEncoder);
        this.objectEncoders.remove(cls);
        return this;
    }

    private static final class DateEncoder implements ValueEncoder {
        /**
         * SimpleDateFormat is not thread-safe, hence the lock around format below.
         */
        private static final DateFormat dateFormat;

        static {
            // The trailing Z is a literal, which is only correct because the zone is set to UTC
            // below; for example, new Date(0) formats as 1970-01-01T00:00:00.000Z.
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat = simpleDateFormat;
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Object obj, Object obj2) throws IOException {
            encodeDate((Date) obj, (ValueEncoderContext) obj2);
        }

        public void encodeDate(Date date, ValueEncoderContext valueEncoderContext) throws IOException {
            String formatted;
            synchronized (dateFormat) {
                formatted = dateFormat.format(date);
            }
            valueEncoderContext.add(formatted);
        }
    }
}

/*
 * Describes a field by a name plus a set of annotations keyed by their annotation type. of gives a
 * descriptor with no annotations. Builder collects annotations through addProperty and copies them
 * into an unmodifiable map at build. equals and hashCode both use the name and that map.
 */
package proto.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;
    private final Map properties;

    public static Builder builder(String fieldName) {
        return new Builder(fieldName);
    }

    public static FieldDescriptor of(String fieldName) {
        return new FieldDescriptor(fieldName, Collections.emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the annotation stored under the given annotation type, or null when none was added.
     */
    public Annotation getProperty(Class t) {
        return (Annotation) properties.get(t);
    }

    private FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor that = (FieldDescriptor) obj;
        if (!this.name.equals(that.name) || !this.properties.equals(that.properties)) {
            result = false;
        }
        return result;
    }

    public int hashCode() {
        // Multiplies the name hash by 31 and adds the map hash, so descriptors that are equal also
        // hash alike.
        return (this.name.hashCode() * 31) + this.properties.hashCode();
    }

    public String toString() {
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }

    public static final class Builder {
        private final String name;
        private Map properties = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            Map propertiesMap;
            if (this.properties == null) {
                propertiesMap = Collections.emptyMap();
            } else {
                // Copying means later addProperty calls on the same builder do not change
                // descriptors already built.
                propertiesMap = Collections.unmodifiableMap(new HashMap(this.properties));
            }
            return new FieldDescriptor(this.name, propertiesMap);
        }

        public Builder addProperty(Annotation property) {
            if (this.properties == null) {
                this.properties = new HashMap();
            }
            // A second annotation of the same type replaces the earlier one, because the key is
            // its annotation type.
            this.properties.put(property.annotationType(), property);
            return this;
        }
    }
}

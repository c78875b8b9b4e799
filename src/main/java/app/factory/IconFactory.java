/*
 * Builds an IconItem from three held sources. On each call, get() reads a context, a name and a
 * size from them and passes the values to the static create. Callers can also use create directly
 * with plain values.
 */
package app.factory;

import android.content.Context;
import b4.a_2;
import z.b_2;

public final class IconFactory implements b_2 {

    private final a_2 contextProvider;

    private final a_2 nameProvider;

    private final a_2 sizeProvider;

    public IconFactory(a_2 contextProvider, a_2 nameProvider, a_2 sizeProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.sizeProvider = sizeProvider;
    }

    public static IconFactory of(a_2 contextProvider, a_2 nameProvider, a_2 sizeProvider) {
        return new IconFactory(contextProvider, nameProvider, sizeProvider);
    }

    public static IconItem create(Context context, String name, int size) {
        return new IconItem((Context) context, (String) name, (int) size);
    }

    @Override public IconItem get() {
        // The size value is cast to Integer and unboxed into create's int parameter, so a null
        // size throws a NullPointerException here.
        return create(
                (Context) contextProvider.get(), (String) nameProvider.get(), (Integer) sizeProvider.get());
    }
}

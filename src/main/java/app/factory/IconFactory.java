package app.factory;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class IconFactory implements Factory {

    private final Provider contextProvider;

    private final Provider nameProvider;

    private final Provider sizeProvider;

    public IconFactory(Provider contextProvider, Provider nameProvider, Provider sizeProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.sizeProvider = sizeProvider;
    }

    public static IconFactory of(Provider contextProvider, Provider nameProvider, Provider sizeProvider) {
        return new IconFactory(contextProvider, nameProvider, sizeProvider);
    }

    public static IconItem create(Context context, String name, int size) {
        return new IconItem((Context) context, (String) name, (int) size);
    }

    /**
     * Builds a new IconItem on every call. The size is unboxed from Integer, so a null from
     * sizeProvider throws NullPointerException.
     */
    @Override public IconItem get() {
        return create(
                (Context) contextProvider.get(), (String) nameProvider.get(), (Integer) sizeProvider.get());
    }
}

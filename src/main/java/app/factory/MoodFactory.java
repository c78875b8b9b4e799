/*
 * Builds a Presenter from five held sources. On each call, get() reads the first four and casts
 * the first two to Lazy. It passes the fifth source itself, unread, so the Presenter receives the
 * source rather than its value. The static create casts the config and item arguments to Config
 * and IconItem before construction.
 */
package app.factory;

import app.provider.Lazy;
import b4.a_2;
import z.b_2;

public final class MoodFactory implements b_2 {

    private final a_2 firstProvider;

    private final a_2 secondProvider;

    private final a_2 configProvider;

    private final a_2 itemProvider;

    private final a_2 fifthProvider;

    public MoodFactory(a_2 firstProvider, a_2 secondProvider, a_2 configProvider, a_2 itemProvider, a_2 fifthProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
        this.configProvider = configProvider;
        this.itemProvider = itemProvider;
        this.fifthProvider = fifthProvider;
    }

    public static MoodFactory of(a_2 firstProvider, a_2 secondProvider, a_2 configProvider, a_2 itemProvider, a_2 fifthProvider) {
        return new MoodFactory(firstProvider, secondProvider, configProvider, itemProvider, fifthProvider);
    }
    public static Presenter create(Lazy mPerRep, Lazy mPref, Object mConfig, Object iconItem, a_2 aPres) {
        // If mConfig or iconItem has the wrong type, a ClassCastException is thrown here rather
        // than at the caller.
        return new Presenter((Lazy) mPerRep, (Lazy) mPref, (Config) mConfig, (IconItem) iconItem, aPres);
    }

    @Override public Presenter get() {
        return create(
                (Lazy) firstProvider.get(),
                (Lazy) secondProvider.get(),
                configProvider.get(),
                itemProvider.get(),
                fifthProvider
        );
    }
}

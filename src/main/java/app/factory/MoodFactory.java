package app.factory;

import app.provider.Lazy;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class MoodFactory implements Factory {

    private final Provider firstProvider;

    private final Provider secondProvider;

    private final Provider configProvider;

    private final Provider itemProvider;

    private final Provider fifthProvider;

    public MoodFactory(Provider firstProvider, Provider secondProvider, Provider configProvider, Provider itemProvider, Provider fifthProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
        this.configProvider = configProvider;
        this.itemProvider = itemProvider;
        this.fifthProvider = fifthProvider;
    }

    public static MoodFactory of(Provider firstProvider, Provider secondProvider, Provider configProvider, Provider itemProvider, Provider fifthProvider) {
        return new MoodFactory(firstProvider, secondProvider, configProvider, itemProvider, fifthProvider);
    }
    /**
     * The Object arguments are cast to Config and IconItem, so a value of another type throws
     * ClassCastException here.
     */
    public static Presenter create(Lazy mPerRep, Lazy mPref, Object mConfig, Object iconItem, Provider aPres) {
        return new Presenter((Lazy) mPerRep, (Lazy) mPref, (Config) mConfig, (IconItem) iconItem, aPres);
    }

    /**
     * Each call reads the first four providers anew, while fifthProvider is handed over unread so
     * the Presenter can get its value later.
     */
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

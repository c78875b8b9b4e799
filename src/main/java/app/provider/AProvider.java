package app.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AProvider implements Factory {

  /**
   * The single shared instance is created lazily, the first time the Holder class is initialized.
   */
  public static AProvider instance() {
    return AProvider.Holder.instance;
  }

  public static Lazy provideA() {
    return (Lazy) Preconditions.checkNotNull(ProviderModule.provideA(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Lazy get() {
    return provideA();
  }

  private abstract static class Holder {
    private static final AProvider instance = new AProvider();
  }
}

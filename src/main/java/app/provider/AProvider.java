/*
 * Singleton factory whose get returns ProviderModule.provideA after a not-null check with a fixed
 * message; the Holder class creates the single instance on first use.
 */
package app.provider;

import injection.Factory;
import injection.NullChecks;

public final class AProvider implements Factory {

  public static AProvider instance() {
    return AProvider.Holder.instance;
  }

  public static Lazy provideA() {
    return (Lazy) NullChecks.checkNotNull(ProviderModule.provideA(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Lazy get() {
    return provideA();
  }

  private abstract static class Holder {
    private static final AProvider instance = new AProvider();
  }
}

/*
 * Singleton factory whose get returns ProviderModule.provideB after a not-null check; the nested
 * Holder builds the only instance on first access.
 */
package app.provider;

import injection.Factory;
import injection.NullChecks;

public final class BProvider implements Factory {

  public static BProvider instance() {
    return Holder.instance;
  }

  public static Lazy provideB() {
    return (Lazy) NullChecks.checkNotNull(ProviderModule.provideB(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Lazy get() {
    return provideB();
  }

  private abstract static class Holder {
    private static final BProvider instance = new BProvider();
  }
}

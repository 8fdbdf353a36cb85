package app.flags;

import a8.c1_2;

/**
 * Provider that creates a new FlagStore.
 *
 */
public final class FlagStoreProvider implements c1_2 {

  public static FlagStoreProvider getInstance() {
    return SingletonHolder.getInstance();
  }

  @Override
  public final Object zza() {
    // Each call returns a new store; the provider itself is shared.
    return new FlagStore();
  }
}

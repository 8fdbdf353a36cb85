package app.flags;

/**
 * Singleton holder of flag store provider
 *
 */
final class SingletonHolder {

  /**
   * Created eagerly when this class first loads, once per class loader.
   */
  private static final FlagStoreProvider instance = new FlagStoreProvider();

  static FlagStoreProvider getInstance() {
    return instance;
  }
}

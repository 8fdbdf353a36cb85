/*
 * Holds configuration flags in a map and seeds defaults on demand; isAssetOnlyUpdates reads the
 * assetOnlyUpdates entry and returns false whenever that entry is missing or not a Boolean.
 */
package app.flags;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Store of configuration flags with default values.
 */
public final class FlagStore {
    
    private final Map values = new HashMap<>();

    private final AtomicBoolean initialized = new AtomicBoolean(false);
   public final synchronized boolean isAssetOnlyUpdates(String identifier) {
      if(!initialized.get()){
          initDefaults();
      }

      Object cachedValue = values.get("assetOnlyUpdates");
      if(!Boolean.class.isInstance(cachedValue))
        return false;

      return (Boolean) cachedValue;
   }
    /**
     * Puts the default flag values.
     */
    private synchronized void initDefaults() {

        // The default is false, so asset-only updates read as off.
        values.put("assetOnlyUpdates", false);
    }
}

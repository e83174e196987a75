/*
 * Keeps PackageItems keyed by package name in a synchronized, insertion-ordered map behind the
 * image loader's MemoryCacheAware interface, plus a static flag telling loaders whether the map
 * has been filled.
 */
package com.jaldara.gamehelper.dao;

import com.jaldara.lib.datainterface.domain.PackageItem;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PackageMemCache implements MemoryCacheAware<String, PackageItem> {
    
    /**
     * Static and shared by every instance; clear() does not reset it.
     */
    public static AtomicBoolean isLoaded = new AtomicBoolean(false); 

    private final Map<String, PackageItem> map = Collections.synchronizedMap(new LinkedHashMap<String, PackageItem>());
    
    @Override
    public PackageItem get(String key) {
        return map.get(key);
    }

    @Override
    public boolean put(String key, PackageItem value) {
        map.put(key, value);
    	// Replaces any earlier item for the key and always reports success.
    	return true;
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public Set<String> keys() {
        // A live view backed by the map, so it reflects later puts and removes.
        return map.keySet();
    }

    @Override
    public void clear() {
        map.clear();
    }

}

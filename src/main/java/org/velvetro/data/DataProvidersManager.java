package org.velvetro.data;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shared list of {@link DataProvider}s that VelveTro loads its data from, in the order added.
 */
public class DataProvidersManager {

    /**
     * Process-wide singleton: every caller shares one provider list.
     */
    private static final DataProvidersManager INSTANCE = new DataProvidersManager();

    /**
     * A copy-on-write list lets feed iterate a snapshot while providers are added or removed from
     * other threads.
     */
    private final List<DataProvider> providers = new CopyOnWriteArrayList<>();

    private DataProvidersManager() {
    }

    public static DataProvidersManager getInstance() {
        return INSTANCE;
    }

    public void addProvider(DataProvider provider) {
        providers.add(provider);
    }

    public void removeProvider(DataProvider provider) {
        providers.remove(provider);
    }

    /**
     * Feeds the loader every file named <code>fileName</code>, from each provider in turn.
     */
    public void feed(String fileName, DataLoader loader) throws IOException {
        // An IOException from one provider ends the loop, so later providers are not fed.
        for (DataProvider provider : providers) {
            provider.feed(fileName, loader);
        }
    }
}

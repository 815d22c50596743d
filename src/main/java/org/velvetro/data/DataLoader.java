package org.velvetro.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the data files that a {@link DataProvider} hands to it.
 */
public interface DataLoader {

    /**
     * Loads one opened file; <code>name</code> tells where it comes from.
     */
    void loadData(InputStream input, String name) throws IOException;
}

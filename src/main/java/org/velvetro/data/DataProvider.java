package org.velvetro.data;

import java.io.IOException;

/**
 * A source of VelveTro data files.
 */
public interface DataProvider {

    /**
     * Feeds the loader every file named <code>fileName</code> that this provider holds.
     */
    void feed(String fileName, DataLoader loader) throws IOException;
}

/*
 * Drives getUTC through the shared provider list with a DirectoryCrawler over a temporary folder,
 * covering no data, an unparsable line and a valid file, in that order.
 */
package org.velvetro.time;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.velvetro.data.DataProvidersManager;
import org.velvetro.data.DirectoryCrawler;

public class TimeScalesFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getUTCNeedsAParsableHistoryFromTheProviders() throws Exception {
        // This holds only while no provider is registered and no scale is cached, since both are
        // process-wide state.
        IOException missing = assertThrows(IOException.class, TimeScalesFactory::getUTC);
        assertTrue(missing.getMessage(), missing.getMessage().contains("No UTC-TAI.history"));

        File history = new File(folder.newFolder("data", "sub"), "UTC-TAI.history");
        Files.writeString(history.toPath(), " 1972  Jan.  1 - 1972  Jul.  1  10s\n 1972  Jly.  1 -  11s\n");
        DataProvidersManager.getInstance().addProvider(new DirectoryCrawler(new File(folder.getRoot(), "data")));
        IOException unparsable = assertThrows(IOException.class, TimeScalesFactory::getUTC);
        assertTrue(unparsable.getMessage(), unparsable.getMessage().contains("line 2 of " + history));

        // Rewriting the same file is enough, because the failed call cached nothing.
        Files.writeString(history.toPath(), " 1972  Jan.  1 - 1972  Jul.  1  10s\n 1972  Jul.  1 -  11s\n");
        assertNotNull(TimeScalesFactory.getUTC());
    }
}

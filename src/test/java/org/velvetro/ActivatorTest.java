/*
 * Starts an OSGi framework found through ServiceLoader, installs the runtime bundle that holds
 * IPath and then this project's compiled classes as a reference bundle, and reads the framework
 * log to check that starting the bundle copied UTC-TAI.history into a temporary folder and
 * reported a successful load. It then gets the UTC scale through the bundle's own class loader and
 * checks that stopping the bundle deletes the copied folder.
 */
package org.velvetro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ActivatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startLoadsTheDataFolderAndStopDeletesItsCopy() throws Exception {
        File log = new File(folder.getRoot(), "osgi.log");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
                Map.of(Constants.FRAMEWORK_STORAGE, folder.newFolder("storage").getPath(), "osgi.logfile", log.getPath()));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            context.installBundle(IPath.class.getProtectionDomain().getCodeSource().getLocation().toString()).start();
            Bundle bundle = context.installBundle("reference:" + new File("target/classes").toURI());
            bundle.start();

            String text = Files.readString(log.toPath());
            assertTrue(text, text.contains("Copied File [0] <UTC-TAI.history>"));
            assertTrue(text, text.contains("Sucessfully loaded VelveTro data."));
            // The copy's location is read back from the log line, since the test has no other
            // handle on it.
            Matcher copiedTo = Pattern.compile("have been copied to <(.*)>").matcher(text);
            assertTrue(text, copiedTo.find());
            File tmp = new File(copiedTo.group(1));
            assertTrue(new File(tmp, "UTC-TAI.history").isFile());
            assertNotNull(bundle.loadClass("org.velvetro.time.TimeScalesFactory").getMethod("getUTC").invoke(null));

            bundle.stop();
            assertFalse(tmp.exists());
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}

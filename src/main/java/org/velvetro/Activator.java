/*
 * Copies the files under the bundle's data folder into a new temporary directory when the bundle
 * starts, then registers a directory crawler over that directory with the shared data providers
 * manager so the files can be read from disk. The bundle context is kept in a static field that
 * the logging helpers and the copy routine read, so start stores it before doing anything else.
 * Stop deletes the temporary tree, unregisters the crawler and clears the context. Log messages go
 * to the framework log service, which is looked up again for each message.
 */
package org.velvetro;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.eclipse.osgi.framework.log.FrameworkLogEntry;
import org.velvetro.data.DataProvidersManager;
import org.velvetro.data.DirectoryCrawler;
import org.velvetro.time.TimeScalesFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * 
 * Activator for VelveTro/OSGi Integration.
 * Note that this activator will automatically register the VelveTro <em>data</em> folder to be 
 * loaded into the VelveTro <code>DataProvider</code>.
 * 
 *
 */
public class Activator implements BundleActivator {

    public static String ID = "org.velvetro";
    public static final String DATA_FOLDER = "data";

    /**
     * Set by the constructor, so getDefault returns the most recently constructed instance, or
     * null if none has been built.
     */
    private static Activator plugin;
    /**
     * Shared by every static helper; it is null before start and again after stop.
     */
    private static BundleContext context;
    private Path tmpPath;
    private DirectoryCrawler crawler;

    public static BundleContext getContext() {
        return context;
    }

    public Activator() {
        plugin = this;
    }

    public static Activator getDefault() {
        return Activator.plugin;
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start (org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // This must come first, because logMessage and copyDataFolderToTemp both read the context
        // through getContext.
        Activator.context = context;

        try {
            Activator.logMessage(this, "Loading VelveTro data...", FrameworkLogEntry.INFO);
            // crawl resources
            tmpPath = copyDataFolderToTemp(DATA_FOLDER);

            // notify user
            logMessage(this, "VelveTro Data Files have been copied to <" + tmpPath + ">", FrameworkLogEntry.INFO);

            // add provider
            DataProvidersManager.getInstance().addProvider(crawler = new DirectoryCrawler(tmpPath.toFile()));

            // test access
            try {
                // Forces a lookup through the newly registered provider; any failure is swallowed,
                // so start still goes on to log success.
                TimeScalesFactory.getUTC();
            } catch (Throwable t) {
                // the data is not correctly loaded, yet...
            }
            Activator.logMessage(this, "Sucessfully loaded VelveTro data.", FrameworkLogEntry.OK);

        } catch (Throwable t) {
            // Failures while copying or registering are logged instead of rethrown, so the bundle
            // still finishes starting.
            Activator.logMessage(this, "Error cocured when loading VelveTro Data !", FrameworkLogEntry.ERROR, t);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop (org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // tmpPath stays null only if start never reached the creation of the temporary directory.
        if (tmpPath != null) {
            deleteFile(tmpPath.toFile());
        }
        DataProvidersManager.getInstance().removeProvider(crawler);
        Activator.context = null;
    }

    /**
     * Children are deleted before their parent because File.delete removes a directory only when
     * it is empty.
     */
    public static void deleteFile(File element) {
        if (element.isDirectory()) {
            for (File sub : element.listFiles()) {
                deleteFile(sub);
            }
        }
        element.delete();
    }

    public static FrameworkLog getLog() {
        if (getContext() != null) {
            ServiceReference logService = getContext().getServiceReference(FrameworkLog.class.getName());
            return (FrameworkLog) getContext().getService(logService);
        } else {
            return null;
        }
    }

    /**
     * The text is prefixed with the simple class name of object, giving for example "Activator :
     * Loading VelveTro data...". The entry takes its name from the bundle's symbolic name, so this
     * must only be called while a context is set.
     */
    public static void logMessage(Object object, String message, int severity, Throwable throwable) {
        String fullMessage = object.getClass().getSimpleName() + " : " + message;

        FrameworkLogEntry logEntry = new FrameworkLogEntry(getContext().getBundle().getSymbolicName(), severity,
                FrameworkLogEntry.OK, fullMessage, FrameworkLogEntry.OK, throwable, null);

        // The service is fetched for each message and released once the entry is logged; the log
        // entry is dropped when no context is set.
        FrameworkLog log = getLog();
        if (log != null) {
            log.log(logEntry);
            // Releases the service obtained in getLog, which balances the getService call made for
            // this message.
            getContext().ungetService(getContext().getServiceReference(FrameworkLog.class.getName()));
        }
    }

    public static void logMessage(Object object, String message, int severity) {
        logMessage(object, message, severity, null);
    }

    private Path copyDataFolderToTemp(String folderPath) throws Exception {
        // Assigned to tmpPath at once, so stop can remove the directory even if a later copy step
        // throws.
        Path tempPath = tmpPath = Files.createTempDirectory("velveTro_");
        logMessage(this, "Created temporary folder <" + tempPath.toAbsolutePath()
                + "> for VelveTro Data Files.", FrameworkLogEntry.OK);
        logMessage(this, "Searching folder <" + folderPath + "> for VelveTro Data Files...", FrameworkLogEntry.INFO);
        // Lists only the direct children of the folder as bundle-relative paths, and directory
        // entries end with a slash.
        Enumeration<String> entries = getContext().getBundle().getEntryPaths(folderPath);
        int fileCount = 0;
        while (entries.hasMoreElements()) {
            String entry = entries.nextElement();
            try {
                // TODO: Should we consider some sub-directory structure here ?
                String fileName = entry.substring(entry.lastIndexOf(File.separator) + 1);
                // Keeps everything after the folder name and its separator. For example,
                // "data/leap.txt" has the folder at index 0, plus length 4, plus 1, which yields
                // "leap.txt".
                fileName = entry.substring(entry.indexOf(folderPath) + folderPath.length() + 1);

                logMessage(this, "Processing file <" + fileName + ">", FrameworkLogEntry.INFO);

                // get the entry url
                URL url = getContext().getBundle().getEntry(entry);
                IPath p = new org.eclipse.core.runtime.Path(ID + File.separator + File.separator + url.getFile());
                // directory entries end with a separator and are skipped
                if (!p.hasTrailingSeparator()) {
                    
                    // The bundle entry stream is closed by try-with-resources once the copy
                    // finishes or fails.
                    try (InputStream input = url.openConnection().getInputStream()) {
                        Path destinationPath = FileSystems.getDefault().getPath(tempPath.toAbsolutePath().toString(),
                                fileName);
                        logMessage(this, "Coping file from <" + p.toOSString() + "> to <"
                                + destinationPath.toAbsolutePath().toString() + ">...", FrameworkLogEntry.INFO);
                        // A file of the same name already in the temporary directory is
                        // overwritten.
                        Files.copy(input, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                        logMessage(this, "Copied File [" + fileCount + "] <" + fileName + "> to <"
                                + destinationPath.toAbsolutePath().toString() + ">.", FrameworkLogEntry.OK);
                        // The count starts at 0, so the first copied file is logged as [0].
                        fileCount++;
                    }
                }
            } catch (Exception e) {
                // A failing entry is logged and skipped, and the loop continues with the remaining
                // entries.
                logMessage(this, "Failed to copy entry <" + entry + "> to temporary folder.", FrameworkLogEntry.ERROR);
                e.printStackTrace();
            }
        }
        // Returns the same path already stored in tmpPath.
        return tempPath;
    }
}

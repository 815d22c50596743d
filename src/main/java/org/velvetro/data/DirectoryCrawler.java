/*
 * Walks a root directory tree and hands each regular file whose bare name equals the requested one
 * to the loader, one file at a time, passing the full path as the name so errors can point at the
 * exact file.
 */
package org.velvetro.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Provides the data files found in a directory and its sub-folders.
 */
public class DirectoryCrawler implements DataProvider {

    private final File root;

    public DirectoryCrawler(File root) {
        this.root = root;
    }

    @Override
    public void feed(String fileName, DataLoader loader) throws IOException {
        // The walk stream holds open directory handles until closed, and a missing root makes
        // Files.walk throw an IOException.
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
                Path path = it.next();
                if (Files.isRegularFile(path) && path.getFileName().toString().equals(fileName)) {
                    try (InputStream input = Files.newInputStream(path)) {
                        loader.loadData(input, path.toString());
                    }
                }
            }
        }
    }
}

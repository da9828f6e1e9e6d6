/*
 * File-tree visitor that adds every file whose name ends in .jar, ignoring case, to the supplied
 * list. It has no size limit. It also doesn't override visitFileFailed, so SimpleFileVisitor's
 * default rethrows the IOException and ends the walk.
 */
package com.belnodex;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Locale;

class JarCollector extends SimpleFileVisitor<Path> {

    final Main.BugFixerEngine engine;
    private final List<File>            jars;

    JarCollector(Main.BugFixerEngine engine, List<File> jars) {
        this.engine = engine;
        this.jars   = jars;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
        if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
            jars.add(path.toFile());
        }
        return FileVisitResult.CONTINUE;
    }
}

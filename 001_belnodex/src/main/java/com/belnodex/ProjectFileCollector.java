/*
 * Walks a tree and stores each file's path relative to rootPath as a lowercase string with forward
 * slashes. This gives a case-insensitive set of project files. For example, root /p and file
 * /p/Src/A.java yield "src/a.java".
 */
package com.belnodex;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.Set;

class ProjectFileCollector extends SimpleFileVisitor<Path> {

    final Main.BugFixerEngine engine;
    private final Path                  rootPath;
    private final Set<String>           projectFiles;

    ProjectFileCollector(Main.BugFixerEngine engine, Path rootPath,
                         Set<String> projectFiles) {
        this.engine       = engine;
        this.rootPath     = rootPath;
        this.projectFiles = projectFiles;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
        // The visited path is made absolute and normalized before relativize. rootPath must be
        // absolute and normalized as well, because relativize needs both paths to be of the same
        // kind.
        String rel = rootPath.relativize(path.toAbsolutePath().normalize())
                .toString()
                .replace('\\', '/')
                .toLowerCase(Locale.ROOT);
        projectFiles.add(rel);
        return FileVisitResult.CONTINUE;
    }
}

/*
 * File-tree visitor that adds files whose lowercase name ends with one of the given extensions to
 * a caller-supplied list. Files above the engine's size limit are skipped. Oversized or unreadable
 * entries are logged as warnings. Every path returns CONTINUE, so one bad entry never stops the
 * walk.
 */
package com.belnodex;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class FileCollector extends SimpleFileVisitor<Path> {

    final Main.BugFixerEngine engine;
    private final Set<String>           extensions;
    private final List<File>            result;

    FileCollector(Main.BugFixerEngine engine, Set<String> extensions, List<File> result) {
        this.engine     = engine;
        this.extensions = extensions;
        this.result     = result;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
        // Lowercasing with Locale.ROOT makes matching case-insensitive and independent of the
        // default locale. The extensions must therefore be lowercase. The check is a plain suffix
        // match, so an extension given without its dot also matches longer names ending in it.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        boolean match = false;
        for (String ext : extensions) {
            if (name.endsWith(ext)) { match = true; break; }
        }
        if (match) {
            // Integer division rounds down to whole megabytes. For example, a 5.9 MB file gives 5
            // and passes a limit of 5. Only files of limit+1 MB or more are rejected.
            long sizeMb = attrs.size() / (1024 * 1024);
            if (sizeMb > engine.cfg.maxFileSizeMb) {
                engine.emit("[WARN] Ignore (trop volumineux, " + sizeMb +
                               " Mo) : " + path, false);
            } else {
                result.add(path.toFile());
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path path, IOException exc) {
        // Every failed visit is reported as access denied, whatever the IOException was.
        engine.emit("[WARN] Acces refuse : " + path, false);
        return FileVisitResult.CONTINUE;
    }
}

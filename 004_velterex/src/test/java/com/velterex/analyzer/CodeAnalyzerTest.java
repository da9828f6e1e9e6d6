/*
 * Runs the analyzer directly on small files in a temporary folder and checks the project totals it
 * returns, including how lines that mix comment and code are classed.
 */
package com.velterex.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velterex.model.ProjectStats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeAnalyzerTest {

    @Test
    void analyzesCodeImagesOthersAndSkipsIgnoredDirs(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("A.java"), "// commentaire\n\npublic class A {\n    public void run() {\n        if (x) { y(); }\n    }\n}\n");
        Files.write(dir.resolve("logo.png"), new byte[10]);
        // 10 + 1014 = 1024 bytes of PNG, which gives the 1 for PNG checked below.
        Files.write(dir.resolve("icon.png"), new byte[1014]);
        Files.writeString(dir.resolve("notes.txt"), "texte");
        Files.createDirectory(dir.resolve("target"));
        // B.java sits under target, one of the default ignored directories, so the file count
        // stays at 1.
        Files.writeString(dir.resolve("target/B.java"), "class B {}\n");

        ProjectStats s = new CodeAnalyzer(Set.of("java"), CodeAnalyzer.DEFAULT_IGNORED_DIRS).analyze(dir, null);

        assertEquals(1, s.getFileCount());
        assertEquals(7, s.getTotalLines());
        assertEquals(5, s.getTotalCodeLines());
        assertEquals(1, s.getTotalCommentLines());
        assertEquals(1, s.getTotalBlankLines());
        assertEquals(1, s.getTotalClasses());
        assertEquals(1, s.getTotalMethods());
        assertEquals(2, s.getTotalComplexity());
        // One comment line against five code lines: 1 * 100 / 5 = 20.0.
        assertEquals(20.0, s.getFiles().get(0).getCommentRatioPercent());
        assertEquals(2, s.getImageCount());
        assertEquals(Map.of("PNG", 1), s.getImageSizeKbByFormat());
        assertEquals(1, s.getOtherFileCount());
        assertEquals("TXT", s.getOtherFiles().get(0).getExtension());
    }

    @Test
    void lineClosingBlockCommentThenCodeCountsOnceAsCode(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("Edge.java"), "class Edge {\n    /* start\n       end */ int y = 2;\n}\n");

        ProjectStats s = new CodeAnalyzer(Set.of("java"), CodeAnalyzer.DEFAULT_IGNORED_DIRS).analyze(dir, null);

        assertEquals(4, s.getTotalLines());
        assertEquals(3, s.getTotalCodeLines());
        assertEquals(1, s.getTotalCommentLines());
        assertEquals(0, s.getTotalBlankLines());
    }
}

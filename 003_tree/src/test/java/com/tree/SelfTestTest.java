/*
 * Starts com.tree.Main with --self-test as a separate java process, using the test JVM's binary
 * and class path with stderr merged into stdout. The process must exit on its own within 60 s,
 * with status 0, after printing SELF_TEST_OK.
 */
package com.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SelfTestTest {

    @Test
    void selfTestPrintsOkAndEndsByItself() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.tree.Main", "--self-test")
                .redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "--self-test still running");
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("SELF_TEST_OK"), out);
    }
}

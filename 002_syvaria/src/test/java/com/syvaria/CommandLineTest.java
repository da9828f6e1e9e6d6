/*
 * Runs Main as a separate java process built from the test JVM's own java binary and class path,
 * writes the key line to its standard input, then checks the exit status and the merged output.
 * The round trip encrypts a two-file folder and decrypts it into out. A 32 MiB random file is
 * encrypted in-process and then decrypted in a child limited to a 64 MiB heap. The error cases
 * expect status 1 for a wrong key, an empty key and an existing destination, and status 2 with a
 * usage line for an unknown mode.
 */
package com.syvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main in a child process, as a user starts it, with the key on standard input. */
class CommandLineTest {
    /**
     * An instance field, so each test gets its own directory and its own docs folder from
     * makeFolder.
     */
    @TempDir
    Path dir;
    Path docs;

    @BeforeEach
    void makeFolder() throws Exception {
        docs = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(docs.resolve("a.txt"), "alpha");
        Files.writeString(docs.resolve("b.txt"), "beta");
    }

    @Test
    void encryptsThenDecryptsFolder() throws Exception {
        run(0, "Fichier protege cree", "secret", "encrypt", docs.toString(), dir.resolve("docs.coffre").toString());
        // The decrypt child runs headless, so this checks that decrypting from the command line
        // works without a display.
        run(List.of("-Djava.awt.headless=true"), 0, "Contenu restaure", "secret", "decrypt", dir.resolve("docs.coffre").toString(), dir.resolve("out").toString());
        assertEquals("alpha", Files.readString(dir.resolve("out/docs/a.txt")));
        assertEquals("beta", Files.readString(dir.resolve("out/docs/b.txt")));
    }

    @Test
    void decryptsArchiveLargerThanItsHeap() throws Exception {
        // 32 << 20 is 33,554,432 bytes, half of the child's 64 MiB heap limit below.
        byte[] data = new byte[32 << 20];
        new Random().nextBytes(data);
        Path big = Files.write(dir.resolve("big.bin"), data);
        Main.encrypt(big, dir.resolve("big.coffre"), "secret".toCharArray(), null);
        run(List.of("-Xmx64m"), 0, "Contenu restaure", "secret", "decrypt", dir.resolve("big.coffre").toString(), dir.resolve("out").toString());
        // Files.mismatch returns -1 only when both files have identical content.
        assertEquals(-1, Files.mismatch(big, dir.resolve("out/big.bin")));
    }

    @Test
    void mistakesEndWithTheirStatus() throws Exception {
        Path archive = dir.resolve("docs.coffre");
        Main.encrypt(docs, archive, "secret".toCharArray(), null);
        run(1, "Erreur : cle incorrecte ou fichier chiffre corrompu.", "faux", "decrypt", archive.toString(), dir.resolve("out").toString());
        // After a wrong key, nothing may be restored in the destination.
        assertFalse(Files.exists(dir.resolve("out/docs")));
        run(1, "La cle ne peut pas etre vide.", "", "encrypt", docs.toString(), dir.resolve("other.coffre").toString());
        run(1, "La destination existe deja", "secret", "encrypt", docs.toString(), archive.toString());
        // Unknown mode chiffrer with a single path; the null key closes stdin without input, and
        // the usage line is expected with status 2.
        run(2, "java -cp out com.syvaria.Main encrypt <fichier-ou-dossier> <archive.coffre>", null, "chiffrer", docs.toString());
    }

    /** Runs Main with args, types key (if any) and Enter, and checks its exit status and that it printed expected. */
    static void run(int status, String expected, String key, String... args) throws Exception {
        run(List.of(), status, expected, key, args);
    }

    /** The same, with options for the child's JVM. */
    static void run(List<String> options, int status, String expected, String key, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        // JVM options go before the main class name, and program arguments go after it.
        command.addAll(options);
        command.add("com.syvaria.Main");
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the stream after the optional key line gives the child end of input, so its read
        // of the key sees end of stream instead of blocking.
        try (OutputStream in = p.getOutputStream()) {
            if (key != null) {
                in.write((key + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Waits at most 60 s; the output is read only after exit and serves as the failure message
        // for both assertions.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "still running: " + command);
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(status, p.exitValue(), out);
        assertTrue(out.contains(expected), out);
    }
}

package com.velterex.analyzer;

import com.velterex.model.FileStats;
import com.velterex.model.ImageFormat;
import com.velterex.model.ImageStats;
import com.velterex.model.LanguageProfile;
import com.velterex.model.OtherFileStats;
import com.velterex.model.ProjectStats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analyseur de code source.
 *
 * Parcourt récursivement un répertoire, sélectionne les fichiers dont
 * l'extension est autorisée, calcule pour chacun : lignes totales, de code,
 * commentaires, vides, nombre de méthodes, nombre de classes et une
 * complexité cyclomatique approchée.
 *
 * Le parcours se fait via java.nio.file.Files.walkFileTree et
 * peut être annulé en cours d'exécution grâce à la méthode cancel().
 */
public class CodeAnalyzer {

    /** Répertoires ignorés par défaut (ne contiennent pas de code source). */
    public static final Set<String> DEFAULT_IGNORED_DIRS;
    static {
        // Entries are compared with a directory's own name only, case-sensitively, at any depth.
        Set<String> d = new HashSet<String>();
        d.add(".git");
        d.add(".svn");
        d.add(".hg");
        d.add("node_modules");
        d.add("target");
        d.add("build");
        d.add("out");
        d.add("bin");
        d.add(".idea");
        d.add(".vscode");
        d.add("dist");
        d.add("__pycache__");
        d.add(".gradle");
        d.add(".mvn");
        DEFAULT_IGNORED_DIRS = d;
    }

    /** Pattern de déclaration de classe / interface (tous langages proches). */
    private static final Pattern CLASS_PATTERN = Pattern.compile(
            "\\b(class|interface|enum|struct|trait)\\s+[A-Za-z_][A-Za-z0-9_]*");

    /** Pattern de déclaration de méthode pour les langages de type Java / C#  / C++ / PHP. */
    private static final Pattern JAVA_LIKE_METHOD_PATTERN = Pattern.compile(
            "^(?!.*\\b(if|for|while|switch|catch|synchronized|else)\\b\\s*\\()"
          + "(public|private|protected|static|final|abstract|synchronized|native|default)?"
          + "\\s*[A-Za-z_][A-Za-z0-9_<>\\[\\],\\.\\s]*\\s+"
          + "[A-Za-z_][A-Za-z0-9_]*\\s*\\([^;{}]*\\)\\s*(throws\\s+[A-Za-z0-9_,\\.\\s]+)?\\s*\\{?\\s*$");

    /** Pattern de déclaration de méthode pour Python. */
    private static final Pattern PY_METHOD_PATTERN = Pattern.compile(
            "^\\s*def\\s+[A-Za-z_][A-Za-z0-9_]*\\s*\\(");

    /** Pattern de déclaration de méthode pour JavaScript / TypeScript. */
    private static final Pattern JS_METHOD_PATTERN = Pattern.compile(
            "^\\s*(export\\s+)?(async\\s+)?function\\s*\\*?\\s+[A-Za-z_$][A-Za-z0-9_$]*\\s*\\("
          + "|^\\s*[A-Za-z_$][A-Za-z0-9_$]*\\s*[:=]\\s*(async\\s*)?\\([^)]*\\)\\s*=>");

    /** Mots-clés de décision pour la complexité cyclomatique (McCabe approximé). */
    private static final Pattern COMPLEXITY_PATTERN = Pattern.compile(
            "\\b(if|else if|elif|for|foreach|while|case|catch|except|&&|\\|\\||\\?\\s*:|\\bcatch\\b)\\b|&&|\\|\\|");

    /**
     * Lookups use the lowercased extension, so entries must be lowercase and without the dot.
     */
    private final Set<String> allowedExtensions;
    private final Set<String> ignoredDirs;
    /**
     * Volatile so that a cancel() call from another thread is seen by the walk.
     */
    private volatile boolean cancelled = false;

    /**
     * Listener de progression notifié pendant l'analyse.
     */
    public interface ProgressListener {
        /** Appelé après traitement de chaque fichier. */
        void onFileAnalyzed(int fileCount, String currentFile);
    }

    /**
     * @param allowedExtensions ensemble d'extensions (sans le point, en minuscules)
     * @param ignoredDirs       ensemble de noms de répertoires à ignorer
     */
    public CodeAnalyzer(Set<String> allowedExtensions, Set<String> ignoredDirs) {
        // Both sets are kept by reference, so later changes by the caller affect the next
        // analysis.
        this.allowedExtensions = allowedExtensions;
        this.ignoredDirs = ignoredDirs;
    }

    /** Demande l'annulation de l'analyse en cours. */
    public void cancel() {
        // The flag is never reset, so after a cancel this instance stops every later analysis at
        // its root.
        this.cancelled = true;
    }

    /**
     * Lance l'analyse du répertoire racine.
     *
     * @param root     répertoire racine à analyser
     * @param listener listener de progression (peut être null)
     * @return résultat agrégé de l'analyse
     * @throws IOException en cas d'erreur non récupérable de parcours
     */
    public ProjectStats analyze(Path root, final ProgressListener listener) throws IOException {
        final ProjectStats result = new ProjectStats();
        result.setRootPath(root.toString());
        final long start = System.currentTimeMillis();
        // A one-element array lets the anonymous visitor increment a captured local. It counts
        // images, code files including those whose read failed, and other files, but not failures
        // reported by visitFileFailed.
        final int[] counter = new int[1];

        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Cancellation is checked only before each directory or file, so a file already
                // being read is finished first. The walk then ends normally and a partial result
                // is returned.
                if (cancelled) return FileVisitResult.TERMINATE;
                // A root with no name element, such as a filesystem root, gets an empty name and
                // is never ignored. A root whose own name is in the set is skipped whole, giving
                // an empty result.
                String name = dir.getFileName() != null ? dir.getFileName().toString() : "";
                if (ignoredDirs.contains(name)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (cancelled) return FileVisitResult.TERMINATE;
                String fileName = file.getFileName().toString();
                String ext = "";
                // The extension is the text after the last dot: "a.tar.gz" gives "gz",
                // ".gitignore" gives "gitignore", and a trailing dot gives none.
                int idx = fileName.lastIndexOf('.');
                if (idx >= 0 && idx != fileName.length() - 1) {
                    ext = fileName.substring(idx + 1).toLowerCase();
                }
                // Cas 1 : image (JPEG/PNG...) → toujours capturée, quelle que
                // soit l'extension autorisée ou non par l'utilisateur.
                if (!ext.isEmpty() && ImageFormat.isImageExtension(ext)) {
                    // Images are tested first, so an extension that is both an image and allowed
                    // is recorded only as an image.
                    String formatLabel = ImageFormat.forExtension(ext);
                    result.addImage(new ImageStats(
                            file.toString(), fileName, formatLabel, attrs.size()));
                    counter[0]++;
                    if (listener != null) {
                        listener.onFileAnalyzed(counter[0], file.toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
                // Cas 2 : fichier de code autorisé → analyse ligne par ligne.
                if (!ext.isEmpty() && allowedExtensions.contains(ext)) {
                    // An allowed extension without a profile falls through and is recorded as an
                    // other file.
                    LanguageProfile profile = LanguageProfile.forExtension(ext);
                    if (profile != null) {
                        try {
                            result.addFile(analyzeFile(file, profile, attrs.size()));
                        } catch (IOException e) {
                            result.setSkippedFiles(result.getSkippedFiles() + 1);
                        }
                        counter[0]++;
                        if (listener != null) {
                            listener.onFileAnalyzed(counter[0], file.toString());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                }
                // Cas 3 : tout autre fichier → statistiques minimales uniquement.
                String formatLabel = ext.isEmpty() ? "(sans extension)" : ext.toUpperCase();
                result.addOtherFile(new OtherFileStats(
                        file.toString(), fileName, formatLabel, attrs.size()));
                counter[0]++;
                if (listener != null) {
                    listener.onFileAnalyzed(counter[0], file.toString());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Fichier illisible : on le compte comme ignoré mais on continue
                result.setSkippedFiles(result.getSkippedFiles() + 1);
                // CONTINUE keeps the walk going after an unreadable entry; the progress listener
                // is not notified for it.
                return FileVisitResult.CONTINUE;
            }
        });

        // Also set when the walk was cancelled.
        result.setAnalysisDurationMs(System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Analyse ligne par ligne un fichier source.
     */
    private FileStats analyzeFile(Path file, LanguageProfile profile, long sizeBytes) throws IOException {
        FileStats stats = new FileStats(file.toString(), file.getFileName().toString(),
                profile.getName(), sizeBytes);

        int totalLines = 0;
        int codeLines = 0;
        int commentLines = 0;
        int blankLines = 0;
        int classCount = 0;
        int methodCount = 0;
        int complexity = 0;

        boolean inBlockComment = false;
        String lineCom = profile.getLineComment();
        String blockStart = profile.getBlockCommentStart();
        String blockEnd = profile.getBlockCommentEnd();

        BufferedReader reader = null;
        try {
            // The reader decodes as UTF-8 and replaces malformed bytes instead of failing, so a
            // binary file with an allowed extension is still counted line by line.
            reader = new BufferedReader(new InputStreamReader(
                    Files.newInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                totalLines++;
                String trimmed = line.trim();
                // Blank lines are counted before any comment state is checked, so an empty line
                // inside a block comment counts as blank, not as comment.
                if (trimmed.isEmpty()) {
                    blankLines++;
                    continue;
                }

                boolean isComment = false;
                if (inBlockComment) {
                    isComment = true;
                    if (blockEnd != null && trimmed.contains(blockEnd)) {
                        inBlockComment = false;
                        // Si après la fermeture il y a du code, la ligne compte comme code (une seule fois, plus bas)
                        String after = trimmed.substring(trimmed.indexOf(blockEnd) + blockEnd.length()).trim();
                        if (!after.isEmpty() && (lineCom == null || !after.startsWith(lineCom))) {
                            isComment = false;
                        }
                    }
                } else if (lineCom != null && trimmed.startsWith(lineCom)) {
                    isComment = true;
                } else if (blockStart != null && trimmed.startsWith(blockStart)
                        && !blockStart.equals(blockEnd)) {
                    isComment = true;
                    // Cas "/* ... */" sur une seule ligne : ferme sur la même ligne
                    if (!(trimmed.contains(blockEnd) && trimmed.indexOf(blockEnd) > trimmed.indexOf(blockStart))) {
                        inBlockComment = true;
                    }
                }

                if (isComment) {
                    commentLines++;
                    continue;
                }

                codeLines++;
                // Détection de classes
                classCount += countMatches(CLASS_PATTERN, line);
                // Détection de méthodes (selon le langage)
                if (looksLikeMethod(line, profile)) {
                    methodCount++;
                }
                // Complexité cyclomatique : chaque point de décision ajoute 1
                complexity += countMatches(COMPLEXITY_PATTERN, line);
            }
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) { }
            }
        }

        stats.setTotalLines(totalLines);
        stats.setCodeLines(codeLines);
        stats.setCommentLines(commentLines);
        stats.setBlankLines(blankLines);
        stats.setClassCount(classCount);
        stats.setMethodCount(methodCount);
        // +1 : la complexité de base d'un programme est 1
        stats.setComplexity(complexity + 1);
        return stats;
    }

    /**
     * Determine si une ligne correspond a la declaration d'une methode
     * selon le langage cible.
     */
    private boolean looksLikeMethod(String line, LanguageProfile profile) {
        // Dispatch relies on the exact profile names "Python", "JavaScript" and "TypeScript"; any
        // other name uses the Java-like pattern.
        String lang = profile.getName();
        if ("Python".equals(lang)) {
            return PY_METHOD_PATTERN.matcher(line).find();
        }
        if ("JavaScript".equals(lang) || "TypeScript".equals(lang)) {
            return JS_METHOD_PATTERN.matcher(line).find();
        }
        // Autres langages (approximation) : motif type Java-like
        if (line.contains("(") && line.contains(")")) {
            // The line must have a type token and a name before the parentheses and must end in
            // ")", "{" or a throws clause, so "foo(x);" and "if (x) {" are not counted.
            return JAVA_LIKE_METHOD_PATTERN.matcher(line.trim()).find();
        }
        return false;
    }

    private static int countMatches(Pattern p, String s) {
        Matcher m = p.matcher(s);
        int c = 0;
        while (m.find()) c++;
        return c;
    }

    /** Facilite : convertit un chemin String en Path. */
    public static Path toPath(String p) {
        return Paths.get(p);
    }
}

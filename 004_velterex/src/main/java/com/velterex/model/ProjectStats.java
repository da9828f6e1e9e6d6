/*
 * Collects the scan results for one project in three lists: source files, images and other files.
 * It also holds a root path, an analysis duration and a skipped-file count, which callers set
 * directly. Every aggregate is recomputed by walking the lists on each call, and nothing is
 * cached, so results always reflect the adds made so far. Grouped counts per language or format
 * pass through sortByValueDesc, and the summary lists are sorted with the largest values first.
 * The getters hand out the live lists, so outside changes to them alter later aggregates.
 */
package com.velterex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aggregate all analysis artifacts for a single scanned project.
 */
public class ProjectStats {

    /**
     * Source files in the order they were added; duplicates are not detected, so adding the same
     * entry twice counts it twice in every total.
     */
    private final List<FileStats> files = new ArrayList<FileStats>();
    private final List<ImageStats> images = new ArrayList<ImageStats>();
    private final List<OtherFileStats> otherFiles = new ArrayList<OtherFileStats>();
    private String rootPath = ""; //$NON-NLS-1$
    /**
     * Stays 0 until a caller sets it; nothing in this class measures time.
     */
    private long analysisDurationMs;
    /**
     * Only stored; it is not derived from the three lists and is not added to any count here.
     */
    private int skippedFiles;

    public void addFile(FileStats fileStats) {
        files.add(fileStats);
    }

    public void addImage(ImageStats imageStats) {
        images.add(imageStats);
    }

    public void addOtherFile(OtherFileStats otherFileStats) {
        otherFiles.add(otherFileStats);
    }

    public List<ImageStats> getImages() {
        return images;
    }

    public List<OtherFileStats> getOtherFiles() {
        return otherFiles;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<FileStats> getFiles() {
        return files;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public long getAnalysisDurationMs() {
        return analysisDurationMs;
    }

    public void setAnalysisDurationMs(long analysisDurationMs) {
        this.analysisDurationMs = analysisDurationMs;
    }

    public int getSkippedFiles() {
        return skippedFiles;
    }

    public void setSkippedFiles(int skippedFiles) {
        this.skippedFiles = skippedFiles;
    }

    // ─── Aggregations ──────────────────────────────────────────────────────

    public int getFileCount() {
        return files.size();
    }

    public int getTotalLines() {
        int sum = 0;
        for (FileStats f : files) sum += f.getTotalLines();
        return sum;
    }

    public int getTotalCodeLines() {
        int sum = 0;
        for (FileStats f : files) sum += f.getCodeLines();
        return sum;
    }

    public int getTotalCommentLines() {
        int sum = 0;
        for (FileStats f : files) sum += f.getCommentLines();
        return sum;
    }

    public int getTotalBlankLines() {
        int sum = 0;
        for (FileStats f : files) sum += f.getBlankLines();
        return sum;
    }

    public int getTotalClasses() {
        int sum = 0;
        for (FileStats f : files) sum += f.getClassCount();
        return sum;
    }

    public int getTotalMethods() {
        int sum = 0;
        for (FileStats f : files) sum += f.getMethodCount();
        return sum;
    }

    public int getTotalComplexity() {
        int sum = 0;
        for (FileStats f : files) sum += f.getComplexity();
        return sum;
    }

    public double getAverageComplexityPerFile() {
        // The guard returns 0 for an empty project instead of dividing 0 by 0; three files with
        // complexity 4, 3 and 3 give 10 / 3 = 3.33.
        if (files.isEmpty()) return 0;
        return (double) getTotalComplexity() / files.size();
    }

    public long getTotalSizeBytes() {
        long sum = 0;
        // Summed in a long, unlike the line counts, because byte sizes of a whole project can pass
        // the int range.
        for (FileStats f : files) sum += f.getSizeBytes();
        return sum;
    }

    /** Sorted descending by code-line count. */
    public Map<String, Integer> getCodeLinesByLanguage() {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        for (FileStats f : files) {
            // A LinkedHashMap accepts a null language as a key, so files without a language are
            // grouped under one null entry. For example, Java 100, Python 50 and Java 30 give
            // {Java=130, Python=50} before sorting.
            Integer current = map.get(f.getLanguage());
            int value = (current == null ? 0 : current.intValue()) + f.getCodeLines();
            map.put(f.getLanguage(), Integer.valueOf(value));
        }
        return sortByValueDesc(map);
    }

    public Map<String, Integer> getFileCountByLanguage() {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        for (FileStats f : files) {
            Integer current = map.get(f.getLanguage());
            int value = (current == null ? 0 : current.intValue()) + 1;
            map.put(f.getLanguage(), Integer.valueOf(value));
        }
        return sortByValueDesc(map);
    }

    public List<FileStats> getTopFilesByLines(int n) {
        // Sorting a copy leaves the files list in its insertion order for the other aggregations.
        List<FileStats> copy = new ArrayList<FileStats>(files);
        Collections.sort(copy, new Comparator<FileStats>() {
            @Override
            public int compare(FileStats a, FileStats b) {
                return Integer.compare(b.getTotalLines(), a.getTotalLines());
            }
        });
        // The result is a subList view of the private copy; an n of 0 gives an empty list, an n at
        // or above the size gives every file, and a negative n makes subList throw.
        // Collections.sort is stable, so files with equal line counts keep their insertion order.
        if (copy.size() > n) return copy.subList(0, n);
        return copy;
    }

    public List<FileStats> getTopFilesByComplexity(int n) {
        List<FileStats> copy = new ArrayList<FileStats>(files);
        Collections.sort(copy, new Comparator<FileStats>() {
            @Override
            public int compare(FileStats a, FileStats b) {
                return Integer.compare(b.getComplexity(), a.getComplexity());
            }
        });
        if (copy.size() > n) return copy.subList(0, n);
        return copy;
    }

    public List<LanguageSummary> getLanguageBreakdown() {
        // Use LinkedHashMap to preserve insertion order, then sort
        Map<String, long[]> agg = new LinkedHashMap<String, long[]>();
        for (FileStats f : files) {
            long[] entry = agg.get(f.getLanguage());
            if (entry == null) {
                // Slot layout: 0 file count, 1 total lines, 2 code, 3 comment, 4 blank lines, 5
                // classes, 6 methods, 7 complexity.
                entry = new long[8];
                agg.put(f.getLanguage(), entry);
            }
            entry[0] += 1; // fileCount
            entry[1] += f.getTotalLines();
            entry[2] += f.getCodeLines();
            entry[3] += f.getCommentLines();
            entry[4] += f.getBlankLines();
            entry[5] += f.getClassCount();
            entry[6] += f.getMethodCount();
            entry[7] += f.getComplexity();
        }
        List<LanguageSummary> result = new ArrayList<LanguageSummary>();
        for (Map.Entry<String, long[]> e : agg.entrySet()) {
            long[] v = e.getValue();
            // Only the file count is narrowed to int; the other sums are passed on as longs.
            result.add(new LanguageSummary(e.getKey(), (int) v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
        }
        // Languages with equal code-line totals stay in the order they were first met, because the
        // sort is stable.
        Collections.sort(result, new Comparator<LanguageSummary>() {
            @Override
            public int compare(LanguageSummary a, LanguageSummary b) {
                return Long.compare(b.getCodeLines(), a.getCodeLines());
            }
        });
        return result;
    }

    public double getAverageLinesPerFile() {
        if (files.isEmpty()) return 0;
        return (double) getTotalLines() / files.size();
    }

    public double getMedianLinesPerFile() {
        if (files.isEmpty()) return 0;
        List<Integer> lines = new ArrayList<Integer>();
        for (FileStats f : files) lines.add(Integer.valueOf(f.getTotalLines()));
        Collections.sort(lines);
        // For [3, 5, 8, 10], mid is 2 and the even branch returns (5 + 8) / 2.0 = 6.5; for [3, 5,
        // 8], mid is 1 and the result is 5.
        int mid = lines.size() / 2;
        if (lines.size() % 2 == 0) {
            // Dividing by 2.0 rather than 2 keeps the half in an even-sized median.
            return (lines.get(mid - 1).intValue() + lines.get(mid).intValue()) / 2.0;
        }
        return lines.get(mid).intValue();
    }

    public int getMinLinesPerFile() {
        // MAX_VALUE is a sentinel that any real count replaces; the check below stops it leaking
        // out when there are no files.
        int min = Integer.MAX_VALUE;
        for (FileStats f : files) {
            if (f.getTotalLines() < min) min = f.getTotalLines();
        }
        return files.isEmpty() ? 0 : min;
    }

    public int getMaxLinesPerFile() {
        // Starting at 0 makes an empty project return 0 without a separate check.
        int max = 0;
        for (FileStats f : files) {
            if (f.getTotalLines() > max) max = f.getTotalLines();
        }
        return max;
    }

    public double getCodeDensityPercent() {
        int total = getTotalLines();
        if (total == 0) return 0;
        // 800 code lines out of 1000 total give 80.0; the zero check returns 0 instead of NaN when
        // no lines were counted.
        return getTotalCodeLines() * 100.0 / total;
    }

    public int getDistinctLanguageCount() {
        Set<String> langs = new HashSet<String>();
        // A null language is counted as one distinct language here as well.
        for (FileStats f : files) langs.add(f.getLanguage());
        return langs.size();
    }

    // ─── Image aggregations ──────────────────────────────────────────────

    public int getImageCount() {
        return images.size();
    }

    public long getTotalImageSizeBytes() {
        long sum = 0;
        for (ImageStats i : images) sum += i.getSizeBytes();
        return sum;
    }

    public Map<String, Integer> getImageCountByFormat() {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        for (ImageStats i : images) {
            Integer current = map.get(i.getFormat());
            int value = (current == null ? 0 : current.intValue()) + 1;
            map.put(i.getFormat(), Integer.valueOf(value));
        }
        return sortByValueDesc(map);
    }

    public Map<String, Integer> getImageSizeKbByFormat() {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        // Bytes are summed per format before the division, so small images add up to whole KB.
        Map<String, Long> bytes = new LinkedHashMap<String, Long>();
        for (ImageStats i : images) {
            Long current = bytes.get(i.getFormat());
            long value = (current == null ? 0 : current.longValue()) + i.getSizeBytes();
            bytes.put(i.getFormat(), Long.valueOf(value));
            // The KB value is rewritten from the running byte total on each image, so the last
            // write per format holds the full sum. Two 600-byte PNGs give 1200 / 1024 = 1 KB,
            // where dividing each image first would give 0; the integer division truncates any
            // remainder.
            map.put(i.getFormat(), Integer.valueOf((int) (value / 1024)));
        }
        return sortByValueDesc(map);
    }

    public List<ImageStats> getTopImagesBySize(int n) {
        // Sorts a copy, so the images list keeps its order; the n rules are the same as for the
        // top-file lists.
        List<ImageStats> copy = new ArrayList<ImageStats>(images);
        Collections.sort(copy, new Comparator<ImageStats>() {
            @Override
            public int compare(ImageStats a, ImageStats b) {
                return Long.compare(b.getSizeBytes(), a.getSizeBytes());
            }
        });
        if (copy.size() > n) return copy.subList(0, n);
        return copy;
    }

    // ─── Other-file aggregations ──────────────────────────────────────────

    public int getOtherFileCount() {
        return otherFiles.size();
    }

    public long getTotalOtherFileSizeBytes() {
        long sum = 0;
        for (OtherFileStats o : otherFiles) sum += o.getSizeBytes();
        return sum;
    }

    public List<OtherExtensionSummary> getOtherFilesSummary() {
        Map<String, long[]> agg = new LinkedHashMap<String, long[]>();
        for (OtherFileStats o : otherFiles) {
            long[] entry = agg.get(o.getExtension());
            if (entry == null) {
                // Slot 0 counts files and slot 1 sums bytes for one extension.
                entry = new long[2];
                agg.put(o.getExtension(), entry);
            }
            entry[0] += 1; // count
            entry[1] += o.getSizeBytes();
        }
        List<OtherExtensionSummary> result = new ArrayList<OtherExtensionSummary>();
        for (Map.Entry<String, long[]> e : agg.entrySet()) {
            result.add(new OtherExtensionSummary(e.getKey(), (int) e.getValue()[0], e.getValue()[1]));
        }
        Collections.sort(result, new Comparator<OtherExtensionSummary>() {
            @Override
            public int compare(OtherExtensionSummary a, OtherExtensionSummary b) {
                // Extensions are ordered by total bytes, not by file count, so one large file can
                // outrank many small ones.
                return Long.compare(b.getTotalSizeBytes(), a.getTotalSizeBytes());
            }
        });
        return result;
    }

    // ─── Helpers ──────────────────────────────────────────────────────────

    private static Map<String, Integer> sortByValueDesc(Map<String, Integer> input) {
        // The entries are copied into a list because a map cannot be sorted in place. Rebuilding
        // into a LinkedHashMap makes iteration follow the descending values, and entries with
        // equal values keep the input map's order. Values are never null here, so compareTo is
        // safe to call on them.
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(input.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        Map<String, Integer> sorted = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> e : entries) sorted.put(e.getKey(), e.getValue());
        return sorted;
    }
}

package com.huawei.utcore.java.agent.util;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Regex search over the project's text files, in the manner of ripgrep: hidden entries, build
 * output folders and binary or very large files are skipped; every matching line is one result.
 */
public class RipGrepUtil {
    private static final Set<String> SKIPPED_DIRS = Set.of("target", "build", "out", "node_modules");

    private static final long MAX_FILE_SIZE = 1024L * 1024L;

    /**
     * Stop collecting well after the callers' 200-result cap.
     */
    private static final int MAX_RESULTS = 1000;

    /**
     * One matching line.
     */
    @Data
    @AllArgsConstructor
    public static class SearchResult {
        /**
         * Path relative to the search's working directory, with "/" separators.
         */
        private String filePath;

        private int lineNumber;

        /**
         * "lineNumber: line", the numbering used for file contents sent to the model.
         */
        private String text;
    }

    /**
     * Searches the files under path.
     *
     * @param regex Java regular expression, found anywhere in a line
     * @param path  file or folder, relative to cwd or absolute
     * @param cwd   working directory (the project root)
     * @return matches in file order, then line order; empty when nothing matches
     * @throws IOException          when the path does not exist, cannot be read or the regex is invalid
     * @throws InterruptedException when the thread is interrupted during the search
     */
    public List<SearchResult> search(String regex, String path, String cwd) throws IOException, InterruptedException {
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex == null ? "" : regex);
        } catch (PatternSyntaxException e) {
            throw new IOException("invalid regex: " + e.getDescription(), e);
        }
        Path base = Paths.get(cwd).toAbsolutePath().normalize();
        Path root = base.resolve(path == null || path.isBlank() ? "." : path).normalize();
        if (!Files.exists(root)) {
            throw new IOException("path not found: " + path);
        }
        List<SearchResult> results = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                if (!dir.equals(root) && (name.startsWith(".") || SKIPPED_DIRS.contains(name))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String name = file.getFileName().toString();
                if (attrs.isRegularFile() && attrs.size() <= MAX_FILE_SIZE && (file.equals(root) || !name.startsWith("."))) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
        files.sort(null);
        for (Path file : files) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("search interrupted");
            }
            String content = readText(file);
            if (content == null) {
                continue;
            }
            String relative = relativize(base, file);
            String[] lines = content.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                Matcher matcher = pattern.matcher(lines[i]);
                if (matcher.find()) {
                    results.add(new SearchResult(relative, i + 1, (i + 1) + ": " + lines[i]));
                    if (results.size() >= MAX_RESULTS) {
                        return results;
                    }
                }
            }
        }
        return results;
    }

    private static String readText(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            int probe = Math.min(bytes.length, 8192);
            for (int i = 0; i < probe; i++) {
                if (bytes[i] == 0) {
                    return null;
                }
            }
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String relativize(Path base, Path file) {
        Path absolute = file.toAbsolutePath().normalize();
        String text = absolute.startsWith(base) ? base.relativize(absolute).toString() : absolute.toString();
        return text.replace('\\', '/');
    }
}

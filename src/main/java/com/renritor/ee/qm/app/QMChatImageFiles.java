/*
 * Manages a directory of chat image files kept beside a database file. It derives the directory's
 * location from the database path, mirrors it into another directory, appends its files to an
 * existing zip backup, and deletes it. Each operation is an independent static method, and
 * getDirectory's naming rule is the only thing they share. copy skips files that disappear while
 * the tree is being walked instead of failing, and delete logs failures rather than throwing.
 */
package com.renritor.ee.qm.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Utility class for working with DB-based AI chat-image workspaces. */
public final class QMChatImageFiles {

    private static final Logger log = Logger.getLogger(QMChatImageFiles.class.getName());
    /**
     * Appended to the database file name, so "qm" gives "qm-ai-chat-artifacts".
     */
    private static final String DIRECTORY_SUFFIX = "-ai-chat-artifacts";

    private QMChatImageFiles() {
    }

    /** Returns the workspace directory next to {@code baseDbPath}. */
    public static Path getDirectory(Path baseDbPath) {
        // resolveSibling keeps the parent directory, so "/data/qm" maps to
        // "/data/qm-ai-chat-artifacts".
        return baseDbPath.resolveSibling(baseDbPath.getFileName() + DIRECTORY_SUFFIX);
    }

    /** Copies missing or size-changed image files from {@code source} to {@code target}. */
    public static void copy(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Resolving the relative path as a String rather than a Path lets source and
                // target belong to different file system providers.
                Path copy = target.resolve(source.relativize(file).toString());
                // Only existence and byte size are compared, so a changed file of the same size is
                // not copied again.
                if (!Files.exists(copy) || Files.size(copy) != attrs.size()) {
                    // Parent directories are created per file because only files are visited;
                    // empty source directories are not recreated.
                    Files.createDirectories(copy.getParent());
                    try {
                        // A source file deleted between listing and copying is skipped.
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    } catch (NoSuchFileException ignored) {
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
                // Entries that vanish before their attributes are read are skipped; any other
                // failure aborts the walk.
                if (exception instanceof NoSuchFileException) {
                    return FileVisitResult.CONTINUE;
                }
                throw exception;
            }
        });
    }

    /** Rebuilds {@code backupFile} and appends regular files from {@code directory}. */
    public static void addToBackup(Path backupFile, Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        // The backup is rebuilt into a sibling such as "backup.zip.tmp" and only replaces the
        // original after both streams are closed.
        Path target = backupFile.resolveSibling(backupFile.getFileName() + ".tmp");
        try {
            try (
                ZipInputStream input = new ZipInputStream(Files.newInputStream(backupFile));
                ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(target));
                Stream<Path> files = Files.walk(directory)
            ) {
                // Favours speed over size for all entries written to the rebuilt archive.
                output.setLevel(Deflater.BEST_SPEED);
                // Each existing entry is copied under its name only, so other entry metadata is
                // not carried over; data is decompressed and recompressed.
                for (ZipEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
                    output.putNextEntry(new ZipEntry(entry.getName()));
                    input.transferTo(output);
                }
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    // Names are taken relative to the directory's parent so entries start with the
                    // directory name, for example "qm-ai-chat-artifacts/img/a.png"; backslashes
                    // become forward slashes as zip names require.
                    String name = directory.getParent().relativize(file).toString().replace('\\', '/');
                    output.putNextEntry(new ZipEntry(name));
                    Files.copy(file, output);
                }
            }
            Files.move(target, backupFile, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes a partial temporary archive after a failure; after a successful move the
            // file is already gone.
            Files.deleteIfExists(target);
        }
    }

    /** Deletes a workspace directory and logs deletion failures. */
    public static void delete(Path directory) {
        List<Path> paths;
        try (Stream<Path> files = Files.walk(directory)) {
            // Reverse order puts children before their parent directory, so each directory is
            // already empty when its turn comes.
            paths = files.sorted(Comparator.reverseOrder()).toList();
        } catch (NoSuchFileException expected) {
            return;
        } catch (IOException | UncheckedIOException exception) {
            log.log(Level.SEVERE, "Cannot list AI chat images at " + directory, exception);
            return;
        }
        for (Path path : paths) {
            // A failed deletion is logged and the loop continues with the remaining paths.
            try {
                Files.deleteIfExists(path);
            } catch (IOException exception) {
                log.log(Level.SEVERE, "Cannot delete AI chat image " + path, exception);
            }
        }
    }
}

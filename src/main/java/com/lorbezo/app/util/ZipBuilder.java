/*
 * Writes every regular file under a working directory into a zip archive, naming each entry by its
 * path relative to that directory and letting a PathMatcher choose which files go in. The matcher
 * starts as accept-all and can be replaced through withFilter before build. build(File) first
 * narrows it so the archive being written is not added to itself, then both builds share one tree
 * walk.
 */
package com.lorbezo.app.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;

/**
 * Allows Zip files to be created from binary file-content of a Path, with optional
 * filtering of the included files.
 *
 */
public class ZipBuilder {

    private final Path mWorkingDir;
    /**
     * Receives paths relative to mWorkingDir, not absolute ones, so patterns must be written
     * against those relative paths.
     */
    private PathMatcher mFilter;

    public ZipBuilder(Path workingDir) {
        mWorkingDir = workingDir;
        mFilter = new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return true;
            }
        };
    }

    public ZipBuilder withFilter(PathMatcher filter) {
        mFilter = filter;
        return this;
    }

    public void build(File outputFile) throws IOException {
        // The wrapped matcher is stored back, so the exclusion also applies to any later build on
        // this builder. The FileOutputStream creates the output file before the walk starts, which
        // is why the walk could otherwise find and zip it.
        mFilter = excludePath(mFilter, outputFile.toPath());
        build(new FileOutputStream(outputFile));
    }

    public void build(OutputStream destination) throws IOException {
        // Closing the zip stream in try-with-resources finishes the archive and also closes the
        // given destination.
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(new BufferedOutputStream(destination))) {
            Files.walkFileTree(mWorkingDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    Path relativePath = mWorkingDir.relativize(path);
                    if (mFilter.matches(relativePath)) {
                        zip.putArchiveEntry(zip.createArchiveEntry(path.toFile(), relativePath.toString()));
                        FileUtils.copyFile(path.toFile(), zip);
                        zip.closeArchiveEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /*
     Occasionally a Zip must be built in a folder which contains that folder's Zip archive.
     This path exclusion scenario is handled here
      */
    private PathMatcher excludePath(final PathMatcher matcher, final Path pathToExclude) {
        // Made relative to mWorkingDir, both taken as absolute, so it compares like for like with the
        // paths the walk passes in; an output file outside the directory gives a "../" path that no
        // visited file can equal.
        final Path relativeExcludePath = mWorkingDir.toAbsolutePath().normalize().relativize(pathToExclude.toAbsolutePath().normalize());
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return matcher.matches(path) && !path.equals(relativeExcludePath);
            }
        };
    }
}

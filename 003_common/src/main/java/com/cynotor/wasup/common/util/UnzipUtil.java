package com.cynotor.wasup.common.util;

import com.cynotor.wasup.common.exception.WasupException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Extracts a .zip (also .war, .jar) or .tar.gz (.tgz) archive, keeping unix file modes.
 *
 * When every entry lies under one top-level folder, that folder is the archive's root:
 *  - strip == true  : the root is left out, so its contents land directly in dir
 *                     (an engine bundle extracted into its install path);
 *  - strip == false : the archive is extracted as it is and the root folder is returned.
 * The returned path ends with a separator; it is dir itself when there is no single root.
 * </pre>
 */
public class UnzipUtil {

    private static final Logger logger = LoggerFactory.getLogger(UnzipUtil.class);

    public static String unzip(String archive, String dir, boolean strip) throws WasupException {
        String name = archive.toLowerCase();
        boolean tar = name.endsWith(".tar.gz") || name.endsWith(".tgz");

        try (ZipFile zipFile = tar ? null : new ZipFile(archive)) {
            // The root is found first from the entry names; a tar stream is therefore read twice.
            List<ArchiveEntry> entries = new ArrayList<>();
            if (tar) {
                try (TarArchiveInputStream in = openTar(archive)) {
                    TarArchiveEntry entry;
                    while ((entry = in.getNextTarEntry()) != null) {
                        entries.add(entry);
                    }
                }
            } else {
                entries.addAll(Collections.list(zipFile.getEntries()));
            }
            String root = getRoot(entries);

            Path target = Paths.get(dir);
            Files.createDirectories(target);
            Path base = target.toRealPath();
            TarArchiveInputStream tarIn = tar ? openTar(archive) : null;
            try {
                for (int i = 0; i < entries.size(); i++) {
                    ArchiveEntry entry = tar ? tarIn.getNextTarEntry() : entries.get(i);
                    String path = normalize(entry.getName());
                    if (strip && root != null) {
                        path = path.length() > root.length() ? path.substring(root.length() + 1) : "";
                    }
                    if (path.isEmpty()) {
                        continue;
                    }

                    Path out = base.resolve(path).normalize();
                    if (!out.startsWith(base)) {
                        throw new IOException("Entry resolves outside " + base + ": " + entry.getName());
                    }
                    checkInside(base, out.getParent());
                    if (entry.isDirectory()) {
                        Files.createDirectories(out);
                        continue;
                    }

                    Files.createDirectories(out.getParent());
                    if (tar && ((TarArchiveEntry) entry).isSymbolicLink()) {
                        Files.deleteIfExists(out);
                        Files.createSymbolicLink(out, Paths.get(((TarArchiveEntry) entry).getLinkName()));
                        continue;
                    }

                    if (tar) {
                        Files.copy(tarIn, out, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        try (InputStream in = zipFile.getInputStream((ZipArchiveEntry) entry)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }

                    int mode = tar ? ((TarArchiveEntry) entry).getMode() : ((ZipArchiveEntry) entry).getUnixMode();
                    if (mode > 0 && out.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                        Files.setPosixFilePermissions(out, toPermissions(mode));
                    }
                }
            } finally {
                if (tarIn != null) {
                    tarIn.close();
                }
            }

            Path result = strip || root == null ? target : target.resolve(root);
            return result.toString() + File.separator;
        } catch (IOException e) {
            logger.error("Failed to extract {} into {}.", archive, dir, e);
            throw new WasupException("Failed to extract " + archive + ": " + e.getMessage(), e);
        }
    }

    private static void checkInside(Path base, Path path) throws IOException {
        Path existing = path;
        while (!Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (!existing.toRealPath().startsWith(base)) {
            throw new IOException("Entry resolves outside " + base + ": " + path);
        }
    }

    private static TarArchiveInputStream openTar(String archive) throws IOException {
        return new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(archive)))));
    }

    /**
     * Drops a leading "./" and a trailing "/", as tar writes "./bin/" where zip writes "bin/".
     */
    private static String normalize(String name) {
        if (name.startsWith("./")) {
            name = name.substring(2);
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * The top-level folder holding every entry, or null when there is none. A file at the top,
     * as in a war, means no root.
     */
    private static String getRoot(List<ArchiveEntry> entries) {
        String root = null;
        for (ArchiveEntry entry : entries) {
            String name = normalize(entry.getName());
            if (name.isEmpty()) {
                continue;
            }
            int idx = name.indexOf('/');
            if (idx < 0 && !entry.isDirectory()) {
                return null;
            }
            String first = idx < 0 ? name : name.substring(0, idx);
            if (root == null) {
                root = first;
            } else if (!root.equals(first)) {
                return null;
            }
        }
        return root;
    }

    private static Set<PosixFilePermission> toPermissions(int mode) {
        Set<PosixFilePermission> perms = new HashSet<>();
        PosixFilePermission[] values = PosixFilePermission.values();
        // values() runs OWNER_READ .. OTHERS_EXECUTE, i.e. from bit 8 down to bit 0.
        for (int i = 0; i < values.length; i++) {
            if ((mode & (1 << (8 - i))) != 0) {
                perms.add(values[i]);
            }
        }
        return perms;
    }
}

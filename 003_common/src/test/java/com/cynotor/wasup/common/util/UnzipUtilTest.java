package com.cynotor.wasup.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class UnzipUtilTest {

    @TempDir
    Path tmp;

    /**
     * An engine bundle: everything under one folder, with an executable script.
     */
    private static Map<String, Integer> bundle() {
        Map<String, Integer> entries = new LinkedHashMap<>();
        entries.put("nginx-1.15/", 0755);
        entries.put("nginx-1.15/install.sh", 0755);
        entries.put("nginx-1.15/bin/", 0755);
        entries.put("nginx-1.15/bin/startup.sh", 0755);
        entries.put("nginx-1.15/conf/nginx.conf", 0644);
        return entries;
    }

    @ParameterizedTest
    @ValueSource(strings = {"bundle.zip", "bundle.tar.gz"})
    void installModeDropsTheTopFolderAndKeepsScriptsExecutable(String name) throws Exception {
        File archive = write(name, bundle());
        Path installPath = tmp.resolve("install");

        String result = UnzipUtil.unzip(archive.getPath(), installPath.toString(), true);

        assertEquals(installPath + File.separator, result);
        assertTrue(Files.isRegularFile(installPath.resolve("conf/nginx.conf")));
        assertTrue(Files.isExecutable(installPath.resolve("bin/startup.sh")));
        assertFalse(Files.exists(installPath.resolve("nginx-1.15")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"bundle.zip", "bundle.tar.gz"})
    void plainModeReturnsTheTopFolderWithATrailingSeparator(String name) throws Exception {
        File archive = write(name, bundle());
        Path dir = tmp.resolve("tmpdir");

        String result = UnzipUtil.unzip(archive.getPath(), dir.toString(), false);

        assertEquals(dir.resolve("nginx-1.15") + File.separator, result);
        assertTrue(Files.isExecutable(Path.of(result + "install.sh")));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void archiveWithoutTopFolderIsExtractedAsItIs(boolean strip) throws Exception {
        Map<String, Integer> war = new LinkedHashMap<>();
        war.put("index.jsp", 0644);
        war.put("WEB-INF/web.xml", 0644);
        File archive = write("app.war", war);
        Path docBase = tmp.resolve("docBase");

        String result = UnzipUtil.unzip(archive.getPath(), docBase.toString(), strip);

        assertEquals(docBase + File.separator, result);
        assertTrue(Files.isRegularFile(docBase.resolve("index.jsp")));
        assertTrue(Files.isRegularFile(docBase.resolve("WEB-INF/web.xml")));
    }

    private File write(String name, Map<String, Integer> entries) throws IOException {
        File file = tmp.resolve(name).toFile();
        boolean tar = name.endsWith(".tar.gz");

        try (OutputStream os = Files.newOutputStream(file.toPath());
             ArchiveOutputStream out = tar ? new TarArchiveOutputStream(new GZIPOutputStream(os)) : new ZipArchiveOutputStream(os)) {
            for (Map.Entry<String, Integer> e : entries.entrySet()) {
                boolean dir = e.getKey().endsWith("/");
                byte[] data = dir ? new byte[0] : ("content of " + e.getKey()).getBytes(StandardCharsets.UTF_8);
                ArchiveEntry entry;
                if (tar) {
                    TarArchiveEntry te = new TarArchiveEntry(e.getKey());
                    te.setMode((dir ? TarArchiveEntry.DEFAULT_DIR_MODE : TarArchiveEntry.DEFAULT_FILE_MODE) & ~0777 | e.getValue());
                    te.setSize(data.length);
                    entry = te;
                } else {
                    ZipArchiveEntry ze = new ZipArchiveEntry(e.getKey());
                    ze.setUnixMode((dir ? 040000 : 0100000) | e.getValue());
                    entry = ze;
                }
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return file;
    }
}

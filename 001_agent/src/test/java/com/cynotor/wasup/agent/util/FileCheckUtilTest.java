package com.cynotor.wasup.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cynotor.wasup.agent.enums.FileType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCheckUtilTest {

    @TempDir
    File dir;

    @Test
    void tellsFileTypes() throws Exception {
        File text = new File(dir, "server.xml");
        Files.write(text.toPath(), "<Server port=\"8005\"/>\n".getBytes(StandardCharsets.UTF_8));
        File empty = new File(dir, "empty.conf");
        empty.createNewFile();
        File binary = new File(dir, "data.bin");
        Files.write(binary.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3, (byte) 0xff, 0, 0, 7});

        assertEquals(FileType.TEXT, FileCheckUtil.isText(text));
        assertEquals(FileType.TEXT, FileCheckUtil.isText(empty));
        assertEquals(FileType.BINARY, FileCheckUtil.isText(binary));
        assertEquals(FileType.DIRECTORY, FileCheckUtil.isText(dir));
        assertNull(FileCheckUtil.isText(new File(dir, "missing.conf")));
    }
}

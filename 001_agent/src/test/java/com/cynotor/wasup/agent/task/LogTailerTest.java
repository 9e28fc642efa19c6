package com.cynotor.wasup.agent.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTailerTest {

    private static final String DESTINATION = "/topic/host/1/view";

    @TempDir
    File dir;

    /** Collects the lines that would go out to the destination. */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    private final WasupWebSocketClient webSocketClient = new WasupWebSocketClient() {
        @Override
        public void send(String destination, WasupMessage message, boolean quiet) {
            assertEquals(DESTINATION, destination);
            assertEquals(132, message.getCode());
            sent.add((String) message.getData());
        }
    };

    @Test
    void sendsTheLast50LinesInOrder() throws Exception {
        File log = new File(dir, "server.out");
        List<String> lines = IntStream.rangeClosed(1, 80).mapToObj(i -> "line " + i).collect(Collectors.toList());
        Files.write(log.toPath(), lines, StandardCharsets.UTF_8);

        LogTailer tailer = new LogTailer(webSocketClient, DESTINATION, log.getAbsolutePath());
        tailer.stop(DESTINATION);

        assertEquals(lines.subList(30, 80), sent);
    }

    @Test
    void splitsLongLines() throws Exception {
        File log = new File(dir, "empty.out");
        log.createNewFile();

        LogTailer tailer = new LogTailer(webSocketClient, DESTINATION, log.getAbsolutePath());
        tailer.handle(StringUtils.repeat('x', 15360 * 2 + 10));
        tailer.stop(DESTINATION);

        assertEquals(4, sent.size());
        assertEquals("[" + log.getAbsolutePath() + "] is empty.", sent.get(0));
        assertEquals(15360, sent.get(1).length());
        assertEquals(15360, sent.get(2).length());
        assertEquals(10, sent.get(3).length());
    }
}

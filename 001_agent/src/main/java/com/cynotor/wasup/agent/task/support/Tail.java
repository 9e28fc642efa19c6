/*
 * Returns the last `limit` lines of a text file in one of two ways: a forward pass over every line
 * that feeds each one into a `RingBuffer`, or a backward pass that stops once enough lines are
 * read. Both methods close the file before returning. The `File` overload decodes as UTF-8, and so
 * does `Files.lines`, so both read the same characters.
 */
package com.cynotor.wasup.agent.task.support;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.input.ReversedLinesFileReader;

public class Tail {

    /***************************************************
     * Reads the whole file and keeps only the last lines in a ring buffer.
     ***************************************************/
    public final static List<String> tailFile(final Path source, final int limit) throws IOException {
        // `Files.lines` reads lazily, and the try-with-resources closes the stream, which also
        // closes the underlying file.
        try (final Stream<String> lines = Files.lines(source)) {
            final RingBuffer contents = new RingBuffer(limit);
            lines.forEach((line) -> contents.collect(line));
            return contents.contents();
        }
    }


    /***************************************************
     * Reads the file backwards and returns the last lines in their original order.
     ***************************************************/
    public final static List<String> tailFile(final File source, final int limit) throws IOException {
        // Lines are collected newest first, because the reader walks from the end of the file
        // toward the start.
        final List<String> buf = new ArrayList<>();

        try (ReversedLinesFileReader file = new ReversedLinesFileReader(source, StandardCharsets.UTF_8)) {
            String line = "";

            // The loop stops at the start of the file or once `limit` lines are held; a `limit` of
            // zero or less yields an empty list.
            while ((line = file.readLine()) != null && buf.size() < limit) {
                buf.add(line);
            }
        }

        // The reverse restores file order: for lines a, b, c, d with a limit of 2, `buf` holds [d,
        // c] and becomes [c, d].
        Collections.reverse(buf);

        return buf;
    }


    public static void main(String[] args) throws IOException {
        // Prints the same tail through both overloads, so their output can be compared.
        Tail.tailFile(Paths.get("/var/folders/5r/zflllhn50m18z4ctgfbdn36m0000gn/T/cynotor-wasup.log"), 50).forEach((line) -> System.out.println(line));
        Tail.tailFile(new File("/var/folders/5r/zflllhn50m18z4ctgfbdn36m0000gn/T/cynotor-wasup.log"), 50).forEach((line) -> System.out.println(line));
    }

}

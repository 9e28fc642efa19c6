/*
 * Thread that copies bytes from a piped input stream to a PrintStream in chunks of up to 4096
 * bytes until end of stream, then closes the pipe.
 */
package com.cynotor.wasup.common.input.support;

import java.io.PipedInputStream;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamConsumer extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(StreamConsumer.class);

    private PipedInputStream pis;
    private PrintStream out;

    public StreamConsumer(PipedInputStream pis, PrintStream out) {
        this.pis = pis;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            byte[] tmp = new byte[4096];
            while (true) {
                int i = pis.read(tmp, 0, tmp.length);
                // A negative count means the writing side closed the pipe and every byte has been
                // read.
                if (i < 0) break;
                out.print(new String(tmp, 0, i));
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while read from inputstream.", e);
        } finally {
            // The pipe is closed on every exit path, whether end of stream or error, but the
            // output stream stays open for its owner.
            IOUtils.closeQuietly(pis);
        }
    }
}

package com.cynotor.wasup.common.input;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTailer implements TailerListener {

	protected static final Logger logger = LoggerFactory.getLogger(AbstractTailer.class);

	/** Unicode character encoding to used tail. */
	private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/** interval to scan(millis). */
	private static final int DEFAULT_DELAY_MILLIS = 500;

	/**
	 * Tailer will use below properties to tail log file.
	 * - end : true - Start reading from the end of the file.
	 * - reopen: false - Don't close & reopen file between readings
	 * - bufsize: 4kb(default)
	 */
	private static final boolean DEFAULT_IS_END = true;
	private static final boolean DEFAULT_IS_REOPEN = false;
	private static final int DEFAULT_BUFSIZE = 4096;

	private final File file;
	protected Tailer tailer;

	public AbstractTailer(File file) {
		this.file = file;
		// Tailer.create starts its daemon thread at once, so callbacks such as handle(String) may
		// run before a subclass constructor finishes.
		this.tailer = Tailer.create(file, DEFAULT_CHARSET, this, DEFAULT_DELAY_MILLIS, DEFAULT_IS_END, DEFAULT_IS_REOPEN, DEFAULT_BUFSIZE);
	}
	
	@Override
	public void init(Tailer tailer) {
		 logger.debug("[Tailer] Initiated for '{}'.", this.file.getAbsolutePath());
	}

	@Override
	public void fileNotFound() {
		logger.debug("[Tailer] '{}' file not found.", this.file.getAbsolutePath());
	}

	@Override
	public void fileRotated() {
		logger.debug("[Tailer] '{}' file rotated.", this.file.getAbsolutePath());
	}

	/**
	 * Exceptions raised inside the tailer loop are logged here and not rethrown.
	 */
	@Override
	public void handle(Exception e) {
		logger.error("[Tailer] Unhandled exception occurred while tail the file.", e);
	}

	/**
	 * Stops the tailer first, then lets the subclass release its output through closeStream().
	 */
	public void stop() {
		logger.debug("[Tailer] '{}' tailer will be stop.", this.file.getAbsolutePath());
		this.tailer.stop();
		this.closeStream();
	}

	/**
	 * Called from stop() after tailer.stop(). Subclasses release whatever the handled lines were
	 * written to.
	 */
	public abstract void closeStream();
}

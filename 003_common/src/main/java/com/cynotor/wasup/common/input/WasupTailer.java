/*
 * Tailer that prints each new line of the followed file to standard output and has no extra stream
 * to close.
 */
package com.cynotor.wasup.common.input;

import java.io.File;

public class WasupTailer extends AbstractTailer {
	public WasupTailer(File file) {
		super(file);
	}

	@Override
	public void handle(String line) {
		System.out.println(line);
	}

	@Override
	public void closeStream() {

	}

	/**
	 * The endless sleep loop keeps main from returning while the tailer runs.
	 */
	public static void main(String[] args) throws Exception {
		File file = new File("/var/folders/5r/zflllhn50m18z4ctgfbdn36m0000gn/T/cynotor-wasup.log");
		WasupTailer appender = new WasupTailer(file);
		while(true) {
			Thread.sleep(500);
		}
	}
}

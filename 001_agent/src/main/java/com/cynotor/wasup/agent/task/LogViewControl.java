package com.cynotor.wasup.agent.task;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogViewControl extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(LogViewControl.class);

	@Override
	public void run() {
		LogTailer tailer;
		Map<String, LogTailer> lv = LogViewManager.getTailerMap();
		int size = 0;

		// Iterate over a copy because idle tailers are removed from the map inside the loop.
		for(Object item : new ArrayList<>(lv.values())) {
			tailer = (LogTailer) item;
			size = tailer.checkTimestamp();

			if(size == 0) {
				logger.debug("No more destination remained for [{}].", tailer.getFilePath());
				tailer.stop("");
				LogViewManager.removeTailer(tailer.getFilePath());
			}
		}
	}
}

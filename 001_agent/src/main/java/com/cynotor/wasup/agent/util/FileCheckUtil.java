package com.cynotor.wasup.agent.util;

import com.cynotor.wasup.agent.enums.FileType;
import com.cynotor.wasup.agent.monitor.MonitoringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCheckUtil {
	private static final Logger logger = LoggerFactory.getLogger(FileCheckUtil.class);

	/***************************************************
	 * Uses the "file" command outside Windows; returns null for a missing file.
	 ***************************************************/
	public static FileType isText(File file) {
		String os = System.getProperty("os.name").toLowerCase();
		FileType fileType = null;

		try {
			if (os.contains("win")) {
				fileType = isTextWin(file);
			} else {
				DefaultExecutor executor = new DefaultExecutor();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
				executor.setStreamHandler(streamHandler);

				CommandLine cl = null;
				if ("Y".equals(MonitoringRequest.getSudoerYn())) {
					cl = new CommandLine("sudo").addArguments("file").addArgument(file.getAbsolutePath(), false);
				} else {
					cl = new CommandLine("file").addArgument(file.getAbsolutePath(), false);
				}

				int exitCode = executor.execute(cl);
				if (exitCode == 0) {
					String result = baos.toString().replace(file.getAbsolutePath(), "");

					if (result.contains(": directory")) {
						fileType = FileType.DIRECTORY;
					} else if (result.contains("text") || result.contains("empty")) {
						fileType = FileType.TEXT;
					} else if (result.contains("(No such file or directory)")) {
						fileType = null;
					} else if (result.contains("(Permission denied)")) {
						fileType = FileType.CANNOT_OPEN;
					} else {
						fileType = FileType.BINARY;
					}

				} else {
					fileType = FileType.CANNOT_OPEN;
				}
			}

		} catch (IOException e) {
			logger.error("Unhandled exception occurred while check file type.", e);
		}

		return fileType;
	}


	/***************************************************
	 * Checks the first 2048 bytes for NUL bytes.
	 ***************************************************/
	private static FileType isTextWin(File file) {

		FileType fileType = null;
		if (file.exists()) {
			if (file.isDirectory()) {
				fileType = FileType.DIRECTORY;
			} else if (file.length() == 0) {
				fileType = FileType.TEXT;
			} else {
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);

					byte[] readBuffer = new byte[2048];
					int len = inputStream.read(readBuffer, 0, readBuffer.length);

					boolean isText = isText(Arrays.copyOfRange(readBuffer, 0, len), len);

					if (isText) {
						fileType = FileType.TEXT;
					} else {
						fileType = FileType.BINARY;
					}

				} catch (Exception e) {
					logger.error("Unhandled exception occurred while check file.", e);
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}
		}

		return fileType;
	}


	/***************************************************
	 * A NUL byte before the last position means binary.
	 ***************************************************/
	private static boolean isText(byte[] buffer, int len) {
		int count = 0;

		for (byte b : buffer) {
			if (b == '\u0000' && count < len - 1) {
				return false;
			}
			count++;
		}

		return true;
	}


	public static void main(String[] args) throws IOException {
		List<File> fileList = new ArrayList<>();
		fileList.add(new File("/var/root/Library"));
		fileList.add(new File("/Users/sampleuser/Desktop/wasup_erd.png"));
		fileList.add(new File("/Users/sampleuser/delete_file.sh"));
		fileList.add(new File("/Users/sampleuser/Downloads/scouter/webapp/logs/webapp.log"));
		fileList.add(new File("/Users/sampleuser/Downloads/scouter/webapp/logs/webapp-2019_11_19.log"));
		fileList.add(new File("/Applications/jbdevstudio/jbdevstudio.app"));
		fileList.add(new File("/Users/sampleuser/Downloads/jd-gui-osx-1.4.0/test.zip"));
		fileList.add(new File("/Users/sampleuser/Downloads/jd-gui-osx-1.4.0/test123.zip"));

		for (File file : fileList) {
			System.err.println(file.getAbsolutePath() + " is " + isText(file));
		}
	}
}

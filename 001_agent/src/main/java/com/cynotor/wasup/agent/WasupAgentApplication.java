/*
 * Either runs a one-shot maintenance script or starts the Spring Boot agent, depending on how many
 * arguments are passed. With two or more arguments, the first picks restart.sh or reinstall.sh and
 * the second is the agent home directory. The script runs through /bin/sh on non-Windows hosts
 * only, and the JVM then ends without starting Spring. CommandHandler launches exactly this mode
 * in a separate JVM for agent restart and reinstall. With fewer arguments, the Spring context
 * starts with scheduling enabled.
 */
package com.cynotor.wasup.agent;

import com.cynotor.wasup.common.exception.WasupException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@EnableScheduling
public class WasupAgentApplication {
	private static final Logger logger = LoggerFactory.getLogger(WasupAgentApplication.class);

	public static void main(String[] args) throws Exception {
		// 인자가 2개 이상이면 (restart|reinstall, agent home) 스크립트를 수행한다.
		if (args.length > 1) {
			ByteArrayOutputStream baos = null;
			CommandLine cl = null;

			try {
				String os = System.getProperty("os.name").toLowerCase();
				//Windows 아닐 경우에만 restart.sh 또는 reinstall.sh를 수행함
				if (!os.contains("win")) {
					// PumpStreamHandler sends both the script's stdout and stderr into baos, which
					// is never read, so script output is neither shown nor logged.
					DefaultExecutor executor = new DefaultExecutor();
					baos = new ByteArrayOutputStream();
					PumpStreamHandler psh = new PumpStreamHandler(baos);
					executor.setStreamHandler(psh);

					if ("restart".equals(args[0])) {
						// Example: arguments "restart" "/opt/wasup" run /bin/sh
						// /opt/wasup/bin/restart.sh, because args[1] is used unchanged as the home
						// prefix.
						cl = new CommandLine("/bin/sh").addArgument(new StringBuilder(args[1]).append("/bin/restart.sh").toString());
					} else if ("reinstall".equals(args[0])) {
						cl = new CommandLine("/bin/sh").addArgument(new StringBuilder(args[1]).append("/bin/reinstall.sh").toString());
					}

					// execute blocks until the script exits, and a nonzero exit code throws
					// ExecuteException, which is caught below and logged as a restart failure.
					executor.execute(cl);

					logger.debug("Agent restart requested.");
				}
			} catch (Exception e) {
				logger.error("Agent restart failed.", e);
			} finally {
				IOUtils.closeQuietly(baos);
			}
		} else {
			//그외에는 Spring Boot를 수행한다.
			SpringApplication.run(WasupAgentApplication.class, args);
		}
	}

	/**
	 * Verifies that a non-root Unix user has passwordless sudo, and throws WasupException when the
	 * echoed name does not match; on Windows or as root it does nothing. A nonzero sudo exit
	 * surfaces as ExecuteException from execute rather than reaching the resultCode test.
	 */
	private static void sudoerCheck() throws IOException, WasupException {
		String os = System.getProperty("os.name");
		String username = System.getProperty("user.name");

		if (os.toLowerCase().contains("win")) {
			//현재 없음
		} else {
			//sudo 경험 테스트
			if (!"root".equals(username)) {
				ByteArrayOutputStream baos = null;

				DefaultExecutor executor = new DefaultExecutor();
				baos = new ByteArrayOutputStream();
				PumpStreamHandler psh = new PumpStreamHandler(baos);
				executor.setStreamHandler(psh);
				CommandLine cl;

				try {
					// addArguments splits on whitespace, so for user deploy this runs sudo -n echo
					// deploy, and -n makes sudo fail instead of prompting for a password.
					cl = new CommandLine("sudo").addArguments("-n echo").addArguments(username);
					int resultCode = executor.execute(cl);
					if (resultCode == 0) {
						//출력결과가 같은지, NOPASSWD 옵션이 활성화 되었는지 확인
						String result = baos.toString().replaceAll("\\n", "").replaceAll("\\r", "");
						if (!result.equals(username)) {
							throw new WasupException(new StringBuilder(username).append(" is not a member of sudoers or NOPASSWD option was not set.").toString());
						}
					}
				} finally {
					IOUtils.closeQuietly(baos);
				}
			}
		}
	}
}

/*
 * Stands in for the Tomcat java agents of the "wasup" engine, which no registry serves: Dolly's
 * session client (dolly/core-1.0.0-SNAPSHOT.jar) and Scouter's agent (scouter/scouter.agent.jar).
 * The instance's env.sh turns them on with -javaagent; this one does nothing, so Tomcat starts.
 */
import java.lang.instrument.Instrumentation;

public class NoopAgent {

	public static void premain(String args, Instrumentation instrumentation) {
	}
}

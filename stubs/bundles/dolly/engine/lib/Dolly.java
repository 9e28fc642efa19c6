/*
 * Stands in for the Dolly session server (Infinispan Hot Rod and JGroups), which no registry
 * serves. The instance's bin/start.sh runs it with the JDK's source launcher:
 *   java Dolly.java <conf/dolly.properties>
 * It listens on dolly.hotrod.host:dolly.hotrod.port and closes each connection it accepts.
 */
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

public class Dolly {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			properties.load(in);
		}
		String host = properties.getProperty("dolly.hotrod.host", "").trim();
		int port = Integer.parseInt(properties.getProperty("dolly.hotrod.port", "11222").trim());

		try (ServerSocket server = new ServerSocket()) {
			server.bind(host.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
			System.out.println("Dolly stand-in listening on " + server.getLocalSocketAddress());
			while (true) {
				server.accept().close();
			}
		}
	}
}

/*
 * Stands in for an Atlassian product (Jira, Confluence, Bitbucket, Crowd or Bamboo), which no
 * registry serves. bin/start.sh runs it with the JDK's source launcher:
 *   java Atlassian.java <product> <conf/server.xml>
 * It answers every HTTP request on the port of the Connector in that file with the product's name.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Atlassian {

	public static void main(String[] args) throws Exception {
		String product = args[0];
		Matcher connector = Pattern.compile("<Connector port=\"(\\d+)\"").matcher(Files.readString(Paths.get(args[1])));
		connector.find();
		int port = Integer.parseInt(connector.group(1));

		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			byte[] body = (product + " stand-in\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println(product + " stand-in listening on port " + port);
	}
}

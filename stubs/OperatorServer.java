/*
 * Stand-in for the operator's servers, on 127.0.0.1 at the port given as its argument:
 * - /dlapi: the off-deck purchase (DLAPI) endpoint. It prints each request with its MIN and
 *   answers unpaid.
 * - /mrc/verify: the online licence (MRC) server. It prints each request with its appId and
 *   always refuses, with licence code 901.
 * Start it with: java stubs/OperatorServer.java 8765
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OperatorServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/dlapi", exchange -> {
			System.out.println("DLAPI purchase request for MIN " + parameter(exchange, "min") + ": " + exchange.getRequestURI());
			answer(exchange, "unpaid");
		});
		server.createContext("/mrc/verify", exchange -> {
			System.out.println("Licence check for appId " + parameter(exchange, "appId") + ": refused (901)");
			exchange.getResponseHeaders().add("X-MRC-LicenseCode", "901");
			answer(exchange, "901");
		});
		server.start();
		System.out.println("Operator stand-in on " + server.getAddress());
	}

	private static String parameter(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

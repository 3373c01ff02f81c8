/*
 * Stand-in for a Google Chat space's incoming webhook, which can't be reached here.
 * It binds to 127.0.0.1 on the port it is given (0 for any free one). A POST whose Content-Type is JSON and
 * whose body, read as UTF-8, holds a "text" or "cards" message is taken into the space's list of messages and
 * answered 200; anything else is answered 400. By hand: java stubs/googlechat/WebhookServer.java 8090
 */
package googlechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebhookServer {

	private final HttpServer server;
	private final List<String> messages = new CopyOnWriteArrayList<String>();

	public WebhookServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<String> getMessages() {
		return messages;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 400;
		if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("application/json")
				&& (body.contains("\"text\"") || body.contains("\"cards\""))) {
			messages.add(body);
			System.out.println("message " + messages.size() + " in " + exchange.getRequestURI().getPath() + ": " + body);
			status = 200;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		WebhookServer server = new WebhookServer(Integer.parseInt(args[0]));
		System.out.println("webhook stand-in listening on http://127.0.0.1:" + server.getPort() + "/v1/spaces/test/messages");
	}
}

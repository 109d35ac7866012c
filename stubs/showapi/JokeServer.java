// Replacement for the joke web API (a server that can't be had here): answers the app's joke_text
// requests with pages cut from stubs/jokes.txt (one joke a line: ct, title and text, tab-separated).
package showapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class JokeServer implements HttpHandler {

	private final List<String> jokes;
	private final int pageSize;

	private JokeServer(int pageSize) throws IOException {
		this.jokes = Files.readAllLines(Paths.get("stubs/jokes.txt"), StandardCharsets.UTF_8);
		this.pageSize = pageSize;
	}

	/** Starts the replacement on a free port of this machine, with pageSize jokes a page. */
	public static HttpServer start(int pageSize) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/showapi_open_bus/showapi_joke/joke_text", new JokeServer(pageSize));
		server.start();
		return server;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		// Only page is read from the query; the showapi_appid and showapi_sign that the real API
		// checks are ignored here.
		int page = Integer.parseInt(query.substring(query.indexOf("page=") + 5).split("&")[0]);
		int allPages = (jokes.size() + pageSize - 1) / pageSize;
		StringBuilder list = new StringBuilder();
		for (int i = Math.max(0, (page - 1) * pageSize); i < Math.min(jokes.size(), page * pageSize); i++) {
			String[] joke = jokes.get(i).split("\t");
			list.append(list.length() == 0 ? "" : ",").append("{\"ct\":").append(quote(joke[0]))
					.append(",\"title\":").append(quote(joke[1])).append(",\"text\":").append(quote(joke[2])).append("}");
		}
		byte[] body = ("{\"showapi_res_code\":0,\"showapi_res_body\":{\"allNum\":" + jokes.size() + ",\"allPages\":"
				+ allPages + ",\"contentlist\":[" + list + "]}}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

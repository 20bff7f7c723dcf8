// Stand-in for the Unsplash API, for trying the program on a machine that cannot reach it.
// Start: java stubs/UnsplashApi.java <folder of .jpg photos> [port, default 8080]
// GET /photos?per_page=N answers up to N photos made from the folder's .jpg files;
// GET /photo/<file>.jpg serves that file's bytes.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UnsplashApi {

	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/photos", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			int perPage = 10;
			// Only per_page is read; client_id and page are ignored, so a missing or wrong key
			// still gets data and every call returns the first photos, unlike Unsplash, which
			// rejects requests without a valid access key.
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("per_page=")) {
					perPage = Integer.parseInt(pair.substring(9));
				}
			}
			String[] names = folder.list((dir, name) -> name.endsWith(".jpg"));
			Arrays.sort(names);
			StringBuilder json = new StringBuilder("[");
			for (int i = 0; i < Math.min(perPage, names.length); i++) {
				String id = names[i].substring(0, names[i].length() - 4);
				String address = "http://localhost:" + port + "/photo/" + names[i];
				json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"urls\":{");
				for (String quality : new String[] {"raw", "full", "regular", "small", "thumb"}) {
					json.append(quality.equals("raw") ? "" : ",").append('"').append(quality).append("\":\"")
							.append(address).append("?q=").append(quality).append('"');
				}
				json.append("}}");
			}
			send(exchange, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/photo/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/photo/".length());
			send(exchange, "image/jpeg", Files.readAllBytes(new File(folder, name).toPath()));
		});
		server.start();
		System.out.println("Unsplash API stand-in on http://localhost:" + port + "/photos, serving " + folder);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

/*
 * Stand-in for the mobile platform server that the plug-ins and the offline store talk to: one
 * program on localhost, with its data in a folder.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Usage: Server PORT DATA-FOLDER. Port 0 takes a free port; the port taken is printed.
 * <ul>
 * <li>POST /btx: an end-to-end trace upload (multipart/form-data, header X-SMP-APPCID); the file
 * part is saved as DATA-FOLDER/btx/N.xml and the answer is 201.</li>
 * </ul>
 */
public class Server {

	private final HttpServer http;
	final File data;

	public Server(int port, File data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/btx", this::btx);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void btx(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "Only POST is allowed");
		} else if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
			answer(exchange, 400, "Wrong content type");
		} else if (exchange.getRequestHeaders().getFirst("X-SMP-APPCID") == null) {
			answer(exchange, 404, "Missing registration ID");
		} else {
			// the first part's content: after its headers, up to the next boundary
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			int start = body.indexOf("\r\n\r\n", body.indexOf(boundary)) + 4;
			int end = body.indexOf("\r\n" + boundary, start);
			File folder = new File(data, "btx");
			folder.mkdirs();
			synchronized (this) {
				File file = new File(folder, (folder.list().length + 1) + ".xml");
				Files.write(file.toPath(), body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
			}
			answer(exchange, 201, "Created");
		}
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening on http://localhost:" + server.getPort() + "/");
	}
}

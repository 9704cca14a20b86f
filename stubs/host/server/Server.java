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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Usage: Server PORT DATA-FOLDER. Port 0 takes a free port; the port taken is printed.
 * <ul>
 * <li>POST /btx: an end-to-end trace upload (multipart/form-data, header X-SMP-APPCID); the file
 * part is saved as DATA-FOLDER/btx/N.xml and the answer is 201.</li>
 * <li>POST /odata/lcm/v1/ListApps: the newest app revision in DATA-FOLDER/apps, whose zips are named
 * REVISION-complete.zip or REVISION-delta.zip; 404 when there is none.</li>
 * <li>/odata: the OData back end (ODataService), from DATA-FOLDER/odata.</li>
 * <li>GET /MobiLink/ServletAsync: the offline store's authentication; it sets a session cookie.</li>
 * <li>POST /MobiLink/ServletAsync/store?name=NAME[&amp;encrypted=true]: a store file sent by the app,
 * saved as DATA-FOLDER/stores/NAME.udb (or NAME.udb.enc), answered with 201.</li>
 * <li>GET /apps/NAME: the zip, at about 4 MB a second, with Range (bytes=FIRST-[LAST]) answered by 206.</li>
 * </ul>
 */
public class Server {

	private final HttpServer http;
	final File data;

	public Server(int port, File data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/btx", this::btx);
		http.createContext("/odata/lcm/v1/ListApps", this::listApps);
		http.createContext("/apps/", this::app);
		ODataService odata = new ODataService(new File(data, "odata"));
		http.createContext("/odata", odata::handle);
		http.createContext("/MobiLink/ServletAsync", this::mobiLink);
		http.start();
	}

	/**
	 * A server on a free port over a copy, in the given folder, of the sample data in stubs/host/data.
	 */
	public static Server withSampleData(File folder) throws IOException {
		Path sample = Paths.get("stubs/host/data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(p)) {
					Path target = folder.toPath().resolve(sample.relativize(p).toString());
					Files.createDirectories(target.getParent());
					Files.copy(p, target);
				}
			}
		}
		return new Server(0, folder);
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

	private void mobiLink(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		if (exchange.getRequestURI().getPath().endsWith("/store") && query != null && query.startsWith("name=")) {
			File folder = new File(data, "stores");
			folder.mkdirs();
			String name = new File(query.substring(5).split("&")[0]).getName() + (query.contains("encrypted=true") ? ".udb.enc" : ".udb");
			Files.write(new File(folder, name).toPath(), exchange.getRequestBody().readAllBytes());
			answer(exchange, 201, "");
		} else {
			exchange.getResponseHeaders().add("Set-Cookie", "X-SMP-SESSID=" + UUID.randomUUID() + "; Path=/");
			answer(exchange, 200, "");
		}
	}

	private void listApps(HttpExchange exchange) throws IOException {
		File newest = null;
		File[] zips = new File(data, "apps").listFiles((dir, name) -> name.matches("\\d+-(complete|delta)\\.zip"));
		for (File zip : zips != null ? zips : new File[0]) {
			if (newest == null || revision(zip) > revision(newest)) {
				newest = zip;
			}
		}
		if (newest == null) {
			answer(exchange, 404, "");
			return;
		}
		String name = newest.getName();
		String app = "{\"Revision\":" + revision(newest) + ",\"Size\":" + newest.length() + ",\"UpdateType\":\""
				+ name.substring(name.indexOf('-') + 1, name.indexOf('.')) + "\",\"Path\":\"http://localhost:" + getPort()
				+ "/apps/" + name + "\"}";
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		answer(exchange, 200, "{\"d\":{\"results\":[" + app + "]}}");
	}

	private static int revision(File zip) {
		return Integer.parseInt(zip.getName().substring(0, zip.getName().indexOf('-')));
	}

	private void app(HttpExchange exchange) throws IOException {
		File zip = new File(new File(data, "apps"), new File(exchange.getRequestURI().getPath()).getName());
		if (!zip.isFile()) {
			answer(exchange, 404, "");
			return;
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range != null ? range : "");
		int first = 0;
		int last = bytes.length - 1;
		if (m.matches()) {
			first = Integer.parseInt(m.group(1));
			last = m.group(2).isEmpty() ? last : Math.min(last, Integer.parseInt(m.group(2)));
			if (first > last) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
				answer(exchange, 416, "");
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(m.matches() ? 206 : 200, last - first + 1);
		// about 4 MB a second, as over a network
		try {
			for (int at = first; at <= last; at += 4096) {
				exchange.getResponseBody().write(bytes, at, Math.min(4096, last + 1 - at));
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the client stopped reading
		}
		exchange.close();
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	static void answer(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening on http://localhost:" + server.getPort() + "/");
	}
}

/*
 * Stand-in for the mobile platform server that the plug-ins and the offline store talk to: one
 * program on localhost, with its data in a folder.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Usage: Server PORT DATA-FOLDER. Port 0 takes a free port; the port taken is printed.
 */
public class Server {

	private final HttpServer http;
	final File data;

	public Server(int port, File data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening on http://localhost:" + server.getPort() + "/");
	}
}

/*
 * Stand-in for the loader's server, on 127.0.0.1 only. Built from a folder of files when it
 * starts, it serves the manifest ("<crc> <items> <zip size>", then "<name> <size> <crc>" for each
 * file) and, for the same path with "&all=on", a zip whose single entry holds the files one after
 * another in manifest order, each inverted as the loader expects. It prints each posted log.
 *
 * Run: java stubs/Server.java PORT FOLDER
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		List<File> files = new ArrayList<File>();
		listFiles(folder, files);

		CRC32 manifestCRC = new CRC32();
		StringBuilder lines = new StringBuilder();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry("all"));
		for (File file : files) {
			byte[] data = Files.readAllBytes(file.toPath());
			CRC32 crc = new CRC32();
			crc.update(data);
			manifestCRC.update(data);
			String name = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
			lines.append(name + " " + data.length + " " + crc.getValue() + "\n");
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) ~data[i];
			zip.write(data);
		}
		zip.close();
		byte[] zipBody = zipped.toByteArray();
		byte[] manifest = (manifestCRC.getValue() + " " + files.size() + " " + zipBody.length + "\n" + lines).getBytes("UTF-8");

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			byte[] body = query != null && query.contains("&all=on") ? zipBody : manifest;
			if (exchange.getRequestURI().getPath().equals("/common/java/exception")) {
				String log = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").trim();
				System.out.println(URLDecoder.decode(log.substring(log.indexOf('=') + 1), "UTF-8"));
				body = "OK".getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("manifest crc " + manifestCRC.getValue() + " items " + files.size() + " zip size " + zipBody.length);
	}

	private static void listFiles(File dir, List<File> files) {
		File[] nodes = dir.listFiles();
		Arrays.sort(nodes);
		for (File node : nodes) {
			if (node.isDirectory())
				listFiles(node, files);
			else
				files.add(node);
		}
	}
}

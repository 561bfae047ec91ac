// Stand-in for the maker's product update server (not available): answers ProductUpdater's query
// from a folder of releases on this machine and serves the release zips. Started by hand:
//   java updateserver.UpdateServer <port> <releases folder>
// Each release is either a file <name>.properties in the folder, or a sub-folder <name> holding
// release.properties. Keys: product, version (dotted, e.g. 9.2.1), features (text shown in the
// confirm dialog; simple XML markup is sent as is) and zip (the zip file, relative to the properties
// file's folder). Every serial number is answered as not eligible for updates (no paid maintenance):
// only a test's own call to start(port, releases, maintenance) names serials under maintenance.
package updateserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: UpdateServer <port> <releases folder>");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), Map.of());
		System.out.println("Update server on port " + server.getAddress().getPort() + ", releases in " + new File(args[1]).getAbsolutePath());
	}

	/**
	 * Starts the server on the given port (0 picks a free one). The releases folder is read anew
	 * for every request, so releases can be added or changed while it runs. maintenance maps each
	 * serial number under paid maintenance to the day it ends (MM/dd/yy); a serial is eligible for
	 * updates until that day, any other serial is not.
	 */
	public static HttpServer start(int port, File releases, Map<String, String> maintenance) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> answerQuery(exchange, releases, maintenance));
		server.createContext("/download/", exchange -> sendZip(exchange, releases));
		server.start();
		return server;
	}

	/** The query: ...?type=1&product=<name>&serialNumber=<serial>&version=<ver>&build=<build>. */
	static void answerQuery(HttpExchange exchange, File releases, Map<String, String> maintenance) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String product = query.get("product");
		System.out.println("query: product=" + product + " serialNumber=" + query.get("serialNumber")
				+ " version=" + query.get("version") + " build=" + query.get("build"));
		Properties newest = null;
		for (Properties release : readReleases(releases)) {
			if (release.getProperty("product", "").equals(product)
					&& (newest == null || compareVersions(release.getProperty("version", "0"), newest.getProperty("version", "0")) > 0))
				newest = release;
		}
		// No line breaks or indentation: ProductInfoHandler keeps all text between tags.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><update>");
		if (newest != null) {
			String host = exchange.getRequestHeaders().getFirst("Host");
			element(xml, "product", newest.getProperty("product"));
			element(xml, "version", newest.getProperty("version"));
			String ends = maintenance.get(query.get("serialNumber"));
			boolean eligible = ends != null && !LocalDate.parse(ends, DateTimeFormatter.ofPattern("MM/dd/yy")).isBefore(LocalDate.now());
			element(xml, "eligible", eligible ? "True" : "False");
			element(xml, "expdate", ends);
			element(xml, "location", "http://" + host + "/download/" + newest.getProperty("id") + ".zip");
			xml.append("<features>").append(newest.getProperty("features", "")).append("</features>");
		}
		xml.append("</update>");
		byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** /download/<release name>.zip: the zip of that release, looked up by name. */
	static void sendZip(HttpExchange exchange, File releases) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = path.substring("/download/".length()).replaceAll("\\.zip$", "");
		File zip = null;
		for (Properties release : readReleases(releases)) {
			if (release.getProperty("id").equals(id) && release.getProperty("zip") != null)
				zip = new File(release.getProperty("dir"), release.getProperty("zip"));
		}
		if (zip == null || !zip.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		System.out.println("download: " + zip);
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, zip.length());
		try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(zip)) {
			in.transferTo(out);
		}
	}

	static List<Properties> readReleases(File releases) throws IOException {
		List<Properties> result = new ArrayList<>();
		File[] entries = releases.listFiles();
		if (entries == null)
			return result;
		for (File entry : entries) {
			File file = entry.isDirectory() ? new File(entry, "release.properties") : entry;
			if (!file.isFile() || !file.getName().endsWith(".properties"))
				continue;
			Properties release = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				release.load(in);
			}
			release.setProperty("id", entry.getName().replaceAll("\\.properties$", ""));
			release.setProperty("dir", file.getParent());
			result.add(release);
		}
		return result;
	}

	/** Dotted versions compared part by part as numbers ("9.10" is newer than "9.2"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0;
			int q = i < y.length ? number(y[i]) : 0;
			if (p != q)
				return Integer.compare(p, q);
		}
		return 0;
	}

	/** The leading digits of a version part, 0 if none. */
	static int number(String part) {
		String digits = part.replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new HashMap<>();
		if (rawQuery == null)
			return result;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	static void element(StringBuilder xml, String name, String text) {
		if (text == null)
			return;
		xml.append('<').append(name).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}
}

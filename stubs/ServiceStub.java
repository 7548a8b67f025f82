// Stand-in for the department and transfer-order web service that the app calls (R.string.dpt and
// R.string.weburl) and for its version lookup (R.string.verurl); the real service can't be had here.
// Run from the project root: java stubs/ServiceStub.java  (serves http://localhost:8765)
// Data: stubs/departments.tsv (deptid, deptname), stubs/orders.tsv (deptid, orderName, uploadDate,
// HyperLink) and stubs/version.txt; access_key and access_value must be the app's acck and accid.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves canned JSON read from the TSV files, which are re-read on each request, so edits show up
 * without a restart. Every path but /version must carry the access pair taken from strings.xml at
 * startup. Mode D lists departments, while mode O keeps orders whose deptid is in the
 * comma-separated deptid list. The send method answers with status 200 and puts estatus "1" or "0"
 * in the body.
 */
public class ServiceStub {
	public static void main(String[] args) throws IOException {
		String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
		String accessKey = appString(strings, "acck"), accessValue = appString(strings, "accid");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/version", exchange -> send(exchange, Files.readString(Path.of("stubs/version.txt")).trim()));
		server.createContext("/", exchange -> {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			boolean allowed = accessKey.equals(query.get("access_key")) && accessValue.equals(query.get("access_value"));
			send(exchange, allowed ? answer(query) : reply("0", "Invalid access key or value", ""));
		});
		server.start();
		System.out.println("Service stand-in on http://localhost:8765");
	}

	static String answer(Map<String, String> query) throws IOException {
		Map<String, String> deptNames = new HashMap<>();
		StringJoiner records = new StringJoiner(",");
		for (String[] dept : rows("departments.tsv")) {
			deptNames.put(dept[0], dept[1]);
			records.add(object("deptid", dept[0], "deptname", dept[1]));
		}
		if ("D".equals(query.get("mode"))) {
			return reply("1", "Departments", records.toString());
		}
		if (!"O".equals(query.get("mode"))) {
			return reply("0", "Unknown mode", "");
		}
		List<String> checked = Arrays.asList(query.getOrDefault("deptid", "").split(","));
		StringJoiner orders = new StringJoiner(",");
		for (String[] order : rows("orders.tsv")) {
			if (checked.contains(order[0])) {
				orders.add(object("deptid", order[0], "DepartmentName", deptNames.get(order[0]), "orderName", order[1],
						"uploadDate", order[2], "HyperLink", order[3]));
			}
		}
		return reply("1", "Orders", orders.toString());
	}

	static String reply(String estatus, String message, String records) {
		return "{\"messages\":[" + object("estatus", estatus, "messages", message) + "],\"records\":[" + records + "]}";
	}

	static String object(String... keysAndValues) {
		StringJoiner json = new StringJoiner(",", "{", "}");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.add(quote(keysAndValues[i]) + ":" + quote(keysAndValues[i + 1]));
		}
		return json.toString();
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("stubs", file))) {
			if (!line.isBlank()) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	static String appString(String stringsXml, String name) {
		Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(stringsXml);
		if (!m.find()) {
			throw new IllegalStateException("strings.xml has no " + name);
		}
		return m.group(1);
	}

	static void send(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().equals("/version") ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

/*
 * NacosStub: a small JDK-only stand-in for a Nacos server (no Nacos server can be had here).
 * It serves only the endpoints NacosConf calls, plus publishing a config:
 *   GET|POST|DELETE /nacos/v1/cs/configs, POST /nacos/v1/cs/configs/listener,
 *   POST /nacos/v1/ns/instance, PUT /nacos/v1/ns/instance/beat, GET /nacos/v1/ns/instance/list.
 * Run: java stubs/NacosStub.java [port]   (port 0 or none: a free one; prints the port it took)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NacosStub {

	private final Map<String, String> configs = new ConcurrentHashMap<>();

	// serviceName|namespace -> ip:port -> {ip, port, weight, lastBeat}
	private final Map<String, Map<String, Map<String, Object>>> services = new ConcurrentHashMap<>();

	private HttpServer server;

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/nacos/v1/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			String key = p.getOrDefault("tenant", "") + "|" + group(p.get("group")) + "|" + p.get("dataId");
			if (path.endsWith("/cs/configs/listener")) {
				StringBuilder sb = new StringBuilder();
				for (String entry : p.getOrDefault("Listening-Configs", "").split("\u0001")) {
					String[] f = entry.split("\u0002");
					if (f.length < 3) continue;
					String tenant = f.length > 3 ? f[3] : "";
					String content = configs.get(tenant + "|" + f[1] + "|" + f[0]);
					if (content != null && !md5(content).equals(f[2])) {
						sb.append(URLEncoder.encode(f[0] + "\u0002" + f[1] + "\u0002" + tenant + "\u0001", "UTF-8"));
					}
				}
				reply(ex, 200, sb.toString());
			} else if (path.endsWith("/cs/configs") && method.equals("GET")) {
				String content = configs.get(key);
				reply(ex, content == null ? 404 : 200, content == null ? "config data not exist" : content);
			} else if (path.endsWith("/cs/configs") && method.equals("POST")) {
				configs.put(key, p.get("content"));
				reply(ex, 200, "true");
			} else if (path.endsWith("/cs/configs") && method.equals("DELETE")) {
				configs.remove(key);
				reply(ex, 200, "true");
			} else if (path.endsWith("/ns/instance") || path.endsWith("/ns/instance/beat")) {
				Map<String, Object> inst = new LinkedHashMap<>();
				inst.put("ip", p.get("ip"));
				inst.put("port", Integer.valueOf(p.getOrDefault("port", "0")));
				inst.put("weight", Double.valueOf(p.getOrDefault("weight", "1")));
				inst.put("lastBeat", System.currentTimeMillis());
				services.computeIfAbsent(p.get("serviceName") + "|" + p.getOrDefault("namespaceId", ""), k -> new ConcurrentHashMap<>())
					.merge(p.get("ip") + ":" + inst.get("port"), inst, (a, b) -> path.endsWith("/beat") ? withBeat(a) : b);
				reply(ex, 200, path.endsWith("/beat") ? "{\"clientBeatInterval\":5000,\"code\":10200}" : "ok");
			} else if (path.endsWith("/ns/instance/list")) {
				StringBuilder sb = new StringBuilder("{\"name\":\"").append(p.get("serviceName")).append("\",\"hosts\":[");
				String sep = "";
				for (Map<String, Object> inst : services.getOrDefault(p.get("serviceName") + "|" + p.getOrDefault("namespaceId", ""),
					new ConcurrentHashMap<>()).values()) {
					boolean healthy = System.currentTimeMillis() - (Long) inst.get("lastBeat") < 15000;
					if (!healthy && "true".equals(p.get("healthyOnly"))) continue;
					sb.append(sep).append("{\"ip\":\"").append(inst.get("ip")).append("\",\"port\":").append(inst.get("port"))
						.append(",\"weight\":").append(inst.get("weight")).append(",\"healthy\":").append(healthy).append(",\"enabled\":true}");
					sep = ",";
				}
				reply(ex, 200, sb.append("]}").toString());
			} else {
				reply(ex, 404, "not found");
			}
		} catch (Exception e) {
			reply(ex, 500, String.valueOf(e));
		}
	}

	private static Map<String, Object> withBeat(Map<String, Object> inst) {
		inst.put("lastBeat", System.currentTimeMillis());
		return inst;
	}

	private static String group(String group) {
		return group == null || group.isEmpty() ? "DEFAULT_GROUP" : group;
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream is = ex.getRequestBody()) {
			is.transferTo(body);
		}
		for (String qs : new String[] { ex.getRequestURI().getRawQuery(), body.toString("UTF-8") }) {
			if (qs == null) continue;
			for (String pair : qs.split("&")) {
				if (pair.isEmpty()) continue;
				int i = pair.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bs = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		ex.sendResponseHeaders(status, bs.length == 0 ? -1 : bs.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bs);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = new NacosStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("NacosStub listening on 127.0.0.1:" + port);
		System.out.flush();
	}
}

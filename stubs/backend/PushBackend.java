/*
 * A stand-in for the push back end, for trying and testing the SDK (see README): not the real server.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PushBackend {
	/** what it prints, for tests to wait on */
	public final List<String> events = new CopyOnWriteArrayList<>();
	private final String mAppKey, mAppSecret;
	private final long mHeartbeat;
	private final boolean mAck;
	private final Map<Socket, PrintWriter> mBound = new ConcurrentHashMap<>();
	private final AtomicLong mMessageId = new AtomicLong();
	private HttpServer mHttp;
	private ServerSocket mServer;

	public PushBackend(String appKey, String appSecret, long heartbeat, boolean ack) {
		mAppKey = appKey;
		mAppSecret = appSecret;
		mHeartbeat = heartbeat;
		mAck = ack;
	}

	public static void main(String[] args) throws IOException {
		new PushBackend(args[2], args[3], Long.parseLong(args[4]), Boolean.parseBoolean(args[5]))
				.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}

	/** Returns the config URL. */
	public String start(int httpPort, int socketPort) throws IOException {
		mServer = new ServerSocket(socketPort);
		mHttp = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
		mHttp.createContext("/config", this::config);
		mHttp.createContext("/push", exchange -> answer(exchange, push(body(exchange))));
		mHttp.start();
		new Thread(this::accept).start();
		String url = "http://localhost:" + mHttp.getAddress().getPort() + "/config";
		print("config at " + url + ", socket on port " + mServer.getLocalPort());
		return url;
	}

	public void stop() throws IOException {
		mHttp.stop(0);
		mServer.close();
		drop();
	}

	/** Closes the server side of every bound connection. */
	public void drop() throws IOException {
		for (Socket socket : mBound.keySet()) {
			socket.close();
		}
	}

	private void print(String event) {
		System.out.println("[backend] " + event);
		events.add(event);
	}

	private void config(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body(exchange).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		boolean ok = mAppKey.equals(form.get("app_key")) && mAppSecret.equals(form.get("app_secret"));
		print("config " + (ok ? 200 : 401));
		answer(exchange, ok ? "{\"code\":200,\"data\":{\"host\":\"localhost\",\"port\":" + mServer.getLocalPort() + "}}"
				: "{\"code\":401}");
	}

	/** Pushes a message to every bound client. */
	public String push(String content) {
		JsonObject data = new JsonObject();
		data.addProperty("id", mMessageId.incrementAndGet());
		data.addProperty("content", content);
		JsonObject message = new JsonObject();
		message.addProperty("operation", "S3_1");
		message.add("data", data);
		for (PrintWriter client : mBound.values()) {
			client.println(message);
		}
		String pushed = "pushed " + message + " to " + mBound.size() + " clients";
		print(pushed);
		return pushed + "\n";
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = mServer.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket socket) {
		print("connection from " + socket.getRemoteSocketAddress());
		try (socket) {
			PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			JsonStreamParser parser = new JsonStreamParser(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			while (parser.hasNext()) {
				JsonObject request = parser.next().getAsJsonObject();
				String operation = request.get("operation").getAsString();
				if ("S1_1".equals(operation)) {
					boolean ok = mAppKey.equals(request.get("app_key").getAsString())
							&& sign(request).equals(request.get("sign").getAsString());
					print("bind " + (ok ? 200 : 401));
					writer.println(ok ? "{\"code\":200,\"data\":{\"required_ack\":" + mAck + ",\"heartbeat_period\":" + mHeartbeat + "}}"
							: "{\"code\":401}");
					if (ok) {
						mBound.put(socket, writer);
					}
				} else if ("S2_1".equals(operation)) {
					print("heartbeat");
					writer.println("{\"operation\":\"S2_1\"}");
				} else if ("S4_1".equals(operation)) {
					print("ack " + request.get("message_id"));
				}
			}
		} catch (Exception closed) {
		} finally {
			mBound.remove(socket);
			print("connection closed");
		}
	}

	private String sign(JsonObject request) throws Exception {
		String content = "app_key=" + request.get("app_key").getAsString() + "&device_token="
				+ request.get("device_token").getAsString() + "&nonce=" + request.get("nonce").getAsString()
				+ "&timestamp=" + request.get("timestamp").getAsLong();
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(mAppSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return String.format("%064x", new BigInteger(1, mac.doFinal(content.getBytes(StandardCharsets.UTF_8))));
	}
}

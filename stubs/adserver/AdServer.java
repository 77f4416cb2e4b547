/*
 * Stand-in for the ad server that AsyncAdView asks (CommonConst.JSON_AD_HOST); the real one can't
 * be had here. A small HTTP server on 127.0.0.1 that answers GET on the banner and rectangle paths
 * with {"item":[{"type","code","key"}]} for the one ad it was started with.
 *
 * Start: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=adserver.AdServer
 *   -Dexec.args="PORT TYPE CODE KEY"
 */
package adserver;

import com.sun.net.httpserver.HttpServer;

import common.matome.common.CommonConst;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {

	public static HttpServer start(int port, String type, String code, String key)
			throws IOException, JSONException {
		JSONObject ad = new JSONObject().put("type", type).put("code", code).put("key", key);
		final byte[] body = new JSONObject().put("item", new JSONArray().put(ad)).toString()
				.getBytes("UTF-8");
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String path : new String[] { CommonConst.JSON_AD_BANNER, CommonConst.JSON_AD_RECT }) {
			server.createContext(path, exchange -> {
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
		}
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("ad server stand-in on 127.0.0.1:" + args[0]);
	}
}

/*
 * Serves a JSON REST API over HTTP on the loopback address, answering from device and track data
 * held in memory and changing that data on lock and uuid commands. Each request under /rest/ has
 * its query parsed into a map and dispatched by path in answer. The reply is wrapped as flag
 * "0000" with the result, or as flag "1001" with the exception message, and is always sent with
 * HTTP 200. Token/get hands out one random token per appid. Other paths end in appid and a
 * signature: the SHA-256 of the sorted query values joined together, followed by that token. List
 * and track results are paged by page and limit.
 */
package platform;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 单车锁平台REST服务器的替身(stand-in): 真正的平台服务器控制车锁, 此处无法获得.
 * 只在本机回环地址上服务, 按自身状态和请求作答; 状态来自设备数据:
 * {"devices":[{"sn","mac","lat","lon","lockStatus","uuid"(可无)}], "tracks":{uuid:[轨迹点]}}
 */
public class PlatformServer {
	private final JSONArray devices;
	private final JSONObject tracks;
	//每个appid一个token, 首次请求时发放
	private final Map<String, String> tokens=new HashMap<String, String>();
	private HttpServer server;

	public PlatformServer(JSONObject data) throws JSONException {
		devices=data.getJSONArray("devices");
		tracks=data.getJSONObject("tracks");
	}

	/**
	 * 用法: PlatformServer 端口 设备文件
	 */
	public static void main(String[] args) throws Exception {
		String json=new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8");
		new PlatformServer(new JSONObject(json)).start(Integer.parseInt(args[0]));
		System.out.println("平台服务替身已启动: http://127.0.0.1:"+args[0]);
	}

	public PlatformServer start(int port) throws IOException {
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rest/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * 应答格式 {"flag":"0000","result":...}, 出错时flag为其他值, result为错误信息
	 */
	private void handle(HttpExchange ex) throws IOException {
		URI uri=ex.getRequestURI();
		Map<String, String> q=new HashMap<String, String>();
		for (String kv : String.valueOf(uri.getRawQuery()).split("&")) {
			int i=kv.indexOf('=');
			if (i>0) {
				q.put(kv.substring(0, i), kv.substring(i+1));
			}
		}
		String res;
		try {
			res="{\"flag\":\"0000\",\"result\":"+answer(uri.getPath(), q)+"}";
		} catch (Exception e) {
			res="{\"flag\":\"1001\",\"result\":"+JSONObject.quote(String.valueOf(e.getMessage()))+"}";
		}
		byte[] body=res.getBytes("UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out=ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private Object answer(String path, Map<String, String> q) throws Exception {
		if (path.equals("/rest/Token/get")) {
			String appid=q.get("appid");
			if (appid==null || q.get("secret")==null) {
				throw new Exception("缺少appid或secret");
			}
			if (!tokens.containsKey(appid)) {
				tokens.put(appid, UUID.randomUUID().toString());
			}
			return new JSONObject().put("access_token", tokens.get(appid));
		}
		//其余接口: <接口地址><appid>/<签名>?k=v&
		int s=path.lastIndexOf('/'), a=path.lastIndexOf('/', s-1);
		String token=tokens.get(path.substring(a+1, s));
		List<String> val=new ArrayList<String>(q.values());
		Collections.sort(val);
		if (token==null || !sha256(String.join("", val)+token).equals(path.substring(s+1))) {
			throw new Exception("签名错误");
		}
		String api=path.substring(0, a+1);
		JSONObject dev=find(q.get("sn"));
		if (api.equals("/rest/DevStatus/scan/")) {
			return dev==null?new JSONArray():new JSONArray().put(dev);
		}
		if (api.equals("/rest/DevStatus/list/")) {
			JSONArray rows=new JSONArray();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d=devices.getJSONObject(i);
				if (in(d.getDouble("lat"), q, "minlat", "maxlat") && in(d.getDouble("lon"), q, "minlon", "maxlon")) {
					rows.put(d);
				}
			}
			return page(rows, q);
		}
		if (api.equals("/rest/DevGps/getGpsByUUID/")) {
			JSONArray rows=tracks.optJSONArray(q.get("uuid"));
			return page(rows==null?new JSONArray():rows, q);
		}
		if (dev==null) {
			throw new Exception("设备不存在: "+q.get("sn"));
		}
		if (api.equals("/rest/DevCommond/openlock/") || api.equals("/rest/DevCommond/closelock/")) {
			dev.put("lockStatus", api.contains("open")?"open":"closed");
			return new JSONObject().put("sn", q.get("sn")).put("lockStatus", dev.get("lockStatus"));
		}
		if (api.equals("/rest/DevCommond/setUUID/")) {
			dev.put("uuid", UUID.randomUUID().toString());
			return new JSONObject().put("sn", q.get("sn")).put("uuid", dev.get("uuid"));
		}
		if (api.equals("/rest/DevGps/getUUIDbySn/")) {
			return new JSONObject().put("uuid", dev.has("uuid")?dev.get("uuid"):JSONObject.NULL);
		}
		throw new Exception("未知接口: "+api);
	}

	private JSONObject find(String sn) throws JSONException {
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).getString("sn").equals(sn)) {
				return devices.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean in(double v, Map<String, String> q, String min, String max) {
		return v>=Double.parseDouble(q.get(min)) && v<=Double.parseDouble(q.get(max));
	}

	/**
	 * 分页: 无limit时全部在一页
	 */
	private static JSONObject page(JSONArray all, Map<String, String> q) throws JSONException {
		int total=all.length();
		int limit=q.containsKey("limit")?Integer.parseInt(q.get("limit")):Math.max(total, 1);
		int page=q.containsKey("page")?Integer.parseInt(q.get("page")):1;
		JSONArray rows=new JSONArray();
		for (int i = (page-1)*limit; i < Math.min(total, page*limit); i++) {
			rows.put(all.get(i));
		}
		return new JSONObject().put("total", total).put("totalpage", (total+limit-1)/limit).put("rows", rows);
	}

	private static String sha256(String s) throws Exception {
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))));
	}
}

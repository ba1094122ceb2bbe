/*
 * Wraps a device-control REST service behind static helpers that return response text or null.
 * Each helper puts its parameters in a JSONObject and passes them with an endpoint path to getUrl.
 * getUrl signs the request through getSha256, which fetches a fresh token from the server every
 * time. The GET goes out through HttpUtil, and getRes unwraps the reply, yielding its "result"
 * object only when "flag" is "0000". Errors are printed and turned into null rather than thrown.
 */
package com.dy.plugin.resttemple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestTest {
	//请求api时固定传递该appid
	private static final String appid="YOUR_APP_ID";
	//不能对外暴露的,仅仅用于生成调用api时需要传递的token
	private static final String secret="YOUR_APP_SECRET";
	/**
	 * Base address; the "resttemple.url" system property overrides the default, so it must be set
	 * before this class is first loaded.
	 */
	private static final String url=System.getProperty("resttemple.url", "http://services.example:7899");

	/**
	 * 获取指令执行状态
	 * @param sn
	 */
	public static void getCommondStatus(String sn){
		JSONObject param=new JSONObject();
		String method="/rest/DevCommond/openlock/";
		try {
			param.put("sn", sn);
			// Sends method 1, the same value the plugin passes to openlock.
			param.put("method", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		System.out.println("获取指令执行状态结果:"+res);
	}

	/**
	 * 获取token
	 */
	public static String getToken(){
		try {
			String method="/rest/Token/get";
			// Appid and secret go in the query string; the reply's result object must carry
			// "access_token".
			String res=HttpUtil.get(url + method + "?appid="+appid+"&secret="+secret);
			JSONObject obj=getRes(res);
			if (obj!=null) {
				return obj.getString("access_token");
			}
			System.out.println("获取token失败");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 构造url
	 * @param param 业务请求的参数集合
	 * @param method api调用地址
	 * @return
	 */
	private static String getUrl(JSONObject param,String method) {
		// Layout is base + path + appid + "/" + signature + "?" + key=value pairs; e.g. sn=123,
		// method=2 on closelock gives ".../closelock/<appid>/<hash>?sn=123&method=2&", with a
		// trailing "&" and keys in the object's own iteration order.
		String res=url+method+appid+"/"+getSha256(param)+"?";
		Iterator<String> it=param.keys();
		while (it.hasNext()) {
			String key=it.next();
			try {
				// A key whose value can't be read is skipped, but it still counts in the signature
				// only if getSha256 could read it.
				res+=key+"="+param.getString(key)+"&";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		System.out.println("构造请求地址:"+res);
		return res;
	}

	/**
	 * 进行token特别处理-一定按照以下格式规范生成
	 * @param param
	 * @return
	 */
	private static String getSha256(JSONObject param) {
		// Only values are signed, not keys, so the signature doesn't depend on parameter names.
		List<String> val = new ArrayList<String>();
		Iterator<String> it=param.keys();
		while (it.hasNext()) {
			String key=it.next();
			try {
				val.add(param.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Values are sorted ascending before joining so key iteration order can't change the hash;
		// e.g. "861358032104991" and "1" join as "1861358032104991".
		Collections.sort(val, new StringSortUtil(StringSortUtil.UP));
		StringBuffer sb = new StringBuffer();
		for (String line : val) {
			sb.append(line);
		}
		// getToken makes its own HTTP call here, so every signed request costs two round trips.
		sb.append(getToken());
		return StringEncrypt.SHA256(sb.toString());
	}

	/**
	 * 格式化结果
	 * @param res
	 * @return 结果中的result, 请求失败时返回null
	 */
	private static JSONObject getRes(String res) {
		try {
			JSONObject obj=new JSONObject(res);
			// A missing "flag", a non-JSON body or a null body all throw, land in the catch and
			// yield null.
			if (obj.getString("flag").equals("0000")) {
				return obj.getJSONObject("result");
			}else{
				System.out.println("请求异常："+res);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) {
		getCommondStatus("861358032104991");
	}
	/**
	 * 按经纬度范围分页获取设备状态列表
	 */
	public static String getsn(Double minlat,Double maxlat,Double minlon,Double maxlon,Integer limit,Integer page){
		JSONObject param=new JSONObject();
		String method="/rest/DevStatus/list/";
		try {
			param.put("minlat", minlat);
			param.put("maxlat", maxlat);
			param.put("minlon", minlon);
			param.put("maxlon", maxlon);
			param.put("limit", limit);
			param.put("page", page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		// Returns the result object as text, or null if the call failed.
		return res==null?null:res.toString();
	}

	/**
	 * 关锁
	 * @param sn
	 */
	public static String closelock(String sn){
		JSONObject param=new JSONObject();
		String method="/rest/DevCommond/closelock/";
		try {
			param.put("sn", sn);
			param.put("method", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		return res==null?null:res.toString();
	}

	/**
	 * 获取设备信息
	 * @param sn
	 */
	public static String getmac(String sn){
		JSONObject param=new JSONObject();
		String method="/rest/DevStatus/scan/";
		System.out.println("getmac : " + sn);
		try {
			param.put("sn", sn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike the other helpers this returns the raw response, so callers must check "flag"
		// themselves; the plugin reads "result" there as an array.
		return HttpUtil.get(getUrl(param, method));
	}

	/**
	 * 开锁
	 * @param sn
	 */
	public static String openlock(String sn,Integer md){
		JSONObject param=new JSONObject();
		String method="/rest/DevCommond/openlock/";
		try {
			param.put("sn", sn);
			param.put("method", md);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		return res==null?null:res.toString();
	}
	/**
	 * 设置uuid
	 * @param sn
	 */
	public static String setuuid(String sn){
		JSONObject param=new JSONObject();
		String method="/rest/DevCommond/setUUID/";
		try {
			param.put("sn", sn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		return res==null?null:res.toString();
	}

	/**
	 * 获取所有单车信息
	 */
	public static String getallbike(){
		JSONObject param=new JSONObject();
		String method="/rest/DevStatus/list/";
		try {
			// Bounds are fixed at 0..1000 as strings, and no limit or page is sent.
			param.put("minlat", "0");
			param.put("maxlat", "1000");
			param.put("minlon", "0");
			param.put("maxlon", "1000");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		return res==null?null:res.toString();
	}

	/**
	 * 根据uuid获取轨迹
	 * @param uuid
	 * @return
	 */
	public static String getgpsbyuuid(String uuid){
		String method="/rest/DevGps/getGpsByUUID/";
		JSONObject param=new JSONObject();
		try {
			param.put("uuid", uuid);
			param.put("page", 1);
			// Asks for up to 999 points per page; later pages reuse the same object with only
			// "page" changed, so the signature is recomputed for each.
			param.put("limit", 999);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json=new JSONArray();
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		if (res==null) {
			return null;
		}
		add(res, json);
		try {
			// The total page count comes from the first reply; if it is absent the catch returns
			// whatever rows were already gathered.
			Integer totalpage=res.getInt("totalpage");
			for (int i = 2; i <= totalpage; i++) {
				param.put("page", i);
				JSONObject next=getRes(HttpUtil.get(getUrl(param, method)));
				// A single failed page discards all rows and returns null.
				if (next==null) {
					return null;
				}
				add(next, json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 将结果中的rows追加到json数组
	 * @param res
	 * @param json
	 */
	public static void add(JSONObject res,JSONArray json){
		try {
			// Copies each element of "rows" into the shared array; if "rows" is missing, nothing
			// is added.
			JSONArray rows=res.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				json.put(rows.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取设备uuid
	 * @param sn
	 */
	public static String getuuidbysn(String sn){
		JSONObject param=new JSONObject();
		String method="/rest/DevGps/getUUIDbySn/";
		try {
			System.out.println("getUUIDbySn : " + sn);
			param.put("sn", sn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject res=getRes(HttpUtil.get(getUrl(param, method)));
		try {
			// A failed request leaves res null, so this line throws and the method falls through
			// to return "".
			String uuid = res.getString("uuid");
			System.out.println("uuid : " + uuid);
			// The literal text "null" is also treated as no uuid.
			if(uuid == null || "null".equals(uuid)) {
			  return "";
			} else {
			  return uuid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}

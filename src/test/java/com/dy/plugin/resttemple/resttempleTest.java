/*
 * Drives the resttemple plugin as a Cordova app would, through a PluginManager built from
 * plugin.xml, against a PlatformServer listening on the port given in resttemple.url. Before each
 * test, setUp reloads the device data and starts a fresh server, so lock changes made in one test
 * do not carry into the next. The web view pushes every plugin result onto a queue, and call waits
 * on that queue for the answer. Two tests call RestTest directly instead of going through the
 * plugin.
 */
package com.dy.plugin.resttemple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.util.Xml;
import platform.PlatformServer;

/**
 * 按Cordova应用的方式调用插件: plugin.xml -> PluginManager -> resttemple, 对接本机的平台服务替身
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 29)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class resttempleTest {
	/**
	 * The tests expect OK to start closed with a stored uuid and MAC, and getuuid1 on NONE to
	 * fail.
	 */
	private static final String OK="861358032104991", OPEN="861358032104992", NONE="861358032104993";
	/**
	 * Filled by the web view's sendPluginResult and drained by call; the queue is blocking so that
	 * call can wait for a result sent from any thread.
	 */
	private final BlockingQueue<PluginResult> results=new LinkedBlockingQueue<PluginResult>();
	private PlatformServer server;
	private PluginManager pluginManager;

	@Before
	public void setUp() throws Exception {
		//设备数据取自stubs/devices.json, 另加一条1500点的轨迹
		JSONObject data=new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/devices.json")), "UTF-8"));
		JSONArray track=new JSONArray();
		// Each point carries its own index i, so getguiji can check both the count and that point
		// 1499 comes back last.
		for (int i = 0; i < 1500; i++) {
			track.put(new JSONObject().put("i", i));
		}
		data.getJSONObject("tracks").put("t", track);
		String url=System.getProperty("resttemple.url");
		server=new PlatformServer(data).start(Integer.parseInt(url.substring(url.lastIndexOf(':')+1)));

		XmlPullParser xml=Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		ConfigXmlParser parser=new ConfigXmlParser();
		parser.parse(xml);
		// Only sendPluginResult is overridden, turning each result the plugin reports into a queue
		// entry.
		CordovaWebViewImpl webView=new CordovaWebViewImpl(null) {
			@Override
			public void sendPluginResult(PluginResult cr, String callbackId) {
				results.add(cr);
			}
		};
		Activity activity=Robolectric.buildActivity(Activity.class).get();
		pluginManager=new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private PluginResult call(String action, String name, String arg) throws Exception {
		// Arguments are one JSON array holding [name, arg], pasted in unescaped, so neither value
		// may contain quotes or backslashes.
		pluginManager.exec("resttemple", action, "cb", "[[\""+name+"\",\""+arg+"\"]]");
		// Waits up to ten seconds; a null here means the plugin never answered, and the test fails
		// naming the method.
		PluginResult res=results.poll(10, TimeUnit.SECONDS);
		assertTrue("无应答: "+name, res!=null);
		return res;
	}

	private String ok(String name, String arg) throws Exception {
		PluginResult res=call("coolMethod", name, arg);
		// The plugin's message is used as the assertion text, so a wrong status shows what the
		// plugin reported.
		assertEquals(res.getStrMessage(), PluginResult.Status.OK.ordinal(), res.getStatus());
		return res.getStrMessage();
	}

	private void error(String name, String arg) throws Exception {
		PluginResult res=call("coolMethod", name, arg);
		assertEquals(res.getStrMessage(), PluginResult.Status.ERROR.ordinal(), res.getStatus());
	}

	@Test
	public void getsnbyid() throws Exception {
		assertEquals("D4:F5:1E:0A:3B:7C", ok("getsnbyid", OK));
		//未知设备: 扫描结果为空
		error("getsnbyid", "1");
	}

	@Test
	public void openlock() throws Exception {
		assertEquals("open", new JSONObject(ok("openlock", OK)).getString("lockStatus"));
	}

	@Test
	public void closelock() throws Exception {
		assertEquals("closed", new JSONObject(ok("closelock", OPEN)).getString("lockStatus"));
	}

	@Test
	public void getlockstatusbysn() throws Exception {
		assertEquals("closed", ok("getlockstatusbysn", OK));
		ok("openlock", OK);
		// Opening changes the device record held by the server, so the same query now reads open.
		assertEquals("open", ok("getlockstatusbysn", OK));
		error("getlockstatusbysn", "1");
	}

	@Test
	public void getuuid() throws Exception {
		// 36 is the length of a hyphenated UUID string.
		assertEquals(36, new JSONObject(ok("getuuid", OPEN)).getString("uuid").length());
	}

	@Test
	public void getuuid1() throws Exception {
		assertEquals("5b1f0c2e-7d3a-4c61-9e2b-1a8f4d6c0e37", ok("getuuid1", OK));
		PluginResult res=call("coolMethod", "getuuid1", NONE);
		assertEquals(PluginResult.Status.ERROR.ordinal(), res.getStatus());
		assertEquals("Expected one non-empty string argument.", res.getStrMessage());
	}

	@Test
	public void getallbike() throws Exception {
		JSONObject res=new JSONObject(ok("getallbike", ""));
		assertEquals(3, res.getInt("total"));
		assertEquals(3, res.getJSONArray("rows").length());
	}

	@Test
	public void getguiji() throws Exception {
		JSONArray res=new JSONArray(ok("getguiji", "t"));
		assertEquals(1500, res.length());
		assertEquals(1499, res.getJSONObject(1499).getInt("i"));
	}

	@Test
	public void getsnInBoxByPage() throws Exception {
		JSONObject res=new JSONObject(RestTest.getsn(22.0, 23.0, 113.0, 115.0, 1, 2));
		assertEquals(2, res.getInt("totalpage"));
		assertEquals(OPEN, res.getJSONArray("rows").getJSONObject(0).getString("sn"));
		assertEquals(1, res.getJSONArray("rows").length());
	}

	@Test
	public void mainPrintsCommandStatus() throws Exception {
		PrintStream out=System.out;
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		// The autoflushing UTF-8 stream captures what main prints, and the finally block restores
		// System.out even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			RestTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString("UTF-8").contains("获取指令执行状态结果:{\"sn\":\""+OK+"\",\"lockStatus\":\"open\"}"));
	}

	@Test
	public void errorPaths() throws Exception {
		//未知的action
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("other", "openlock", OK).getStatus());
		//未知的方法名
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("coolMethod", "other", OK).getStatus());
		//未知设备: 平台返回错误flag
		error("openlock", "1");
		// The server rejects an unknown serial with flag 1001, which the plugin must report as an
		// error.
		error("closelock", "1");
	}

	@Test
	public void stringSortUtil() {
		List<String> val=Arrays.asList("b", "c", "a");
		// UP sorts ascending and DOWN descending; the fixed-size list from Arrays.asList can still
		// be sorted in place.
		val.sort(new StringSortUtil(StringSortUtil.UP));
		assertEquals(Arrays.asList("a", "b", "c"), val);
		val.sort(new StringSortUtil(StringSortUtil.DOWN));
		assertEquals(Arrays.asList("c", "b", "a"), val);
	}
}

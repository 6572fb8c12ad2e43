/*
 * Tests of the WeChat bridge: sign-in, link and screenshot shares, the two pay requests and the
 * app name. WXAPIFactory.requests records, in order, each request the activity hands to WeChat, so
 * the tests read its last entry. The screenshot tests copy the launcher icon in as the screenshot
 * file and check that the activity deletes it after sharing. New pay runs a real local HTTP server
 * because the reply is fetched off the main looper.
 */
package com.pelratix.mj.duchang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class WeChatTest extends DuchangTestBase {
	private static final String screenshotName = "duchang_screenshot.png";

	private SendMessageToWX.Req lastShare() {
		List<?> requests = WXAPIFactory.requests;
		return (SendMessageToWX.Req) requests.get(requests.size() - 1);
	}

	private static File screenshotIn(File folder) throws Exception {
		folder.mkdirs();
		File screenshot = new File(folder, screenshotName);
		// The launcher icon is copied in as the file the activity looks for, replacing any copy
		// left by an earlier step.
		try (InputStream icon = WeChatTest.class.getResourceAsStream("/res/drawable/ic_launcher.png")) {
			Files.copy(icon, screenshot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return screenshot;
	}

	/** Starts new pay against a local server that answers reply, and waits for the answer on the main looper. */
	private void newPayAnswered(String reply) throws Exception {
		// Port 0 takes any free port, which getAddress later gives back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pay", exchange -> {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// Anything but a POST gets 405, so a wrong method makes the request fail in HttpUtils.
			exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			ts("wx_new_pay_req_from_ts", "http://127.0.0.1:" + server.getAddress().getPort() + "/pay");
			// Waits up to 500 × 10 ms, or 5 s, until the background request posts to the main
			// looper, which stays idle until then. idle() then runs that post.
			for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
			idle();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void login() throws Exception {
		ts("wx_login_req_from_ts", "");
		// The list was cleared in launch, so the sign-in request is entry 0.
		SendAuth.Req req = (SendAuth.Req) WXAPIFactory.requests.get(0);
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals("duchang_mahjong_app", req.state);
	}

	@Test
	public void shareInfoToZoneAndFriend() throws Exception {
		// The message is split on commas into the page URL, the title and the description.
		ts("wx_share_info_to_zone_req_from_ts", "http://game.example/join,Come play,Room 12");
		SendMessageToWX.Req req = lastShare();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://game.example/join", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("Come play", req.message.title);
		assertEquals("Room 12", req.message.description);
		byte[] thumb = req.message.thumbData;
		// The thumbnail starts with the PNG signature, so it is sent PNG-encoded.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(thumb, 4));
		// The icon is scaled to 48 px wide for the thumbnail.
		assertEquals(48, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		ts("wx_share_info_to_friend_req_from_ts", "http://game.example/join,Come play,Room 12");
		assertEquals(SendMessageToWX.Req.WXSceneSession, lastShare().scene);
	}

	@Test
	public void shareScreenshotToZoneAndFriend() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File screenshot = screenshotIn(Environment.getExternalStorageDirectory());
		ts("wx_share_screenshot_to_zone_req_from_ts", "");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastShare().scene);
		assertTrue(((WXImageObject) lastShare().message.mediaObject).imageData.length > 0);
		// The activity deletes the screenshot after sharing, so the second share needs a new copy.
		assertFalse(screenshot.exists());
		screenshotIn(Environment.getExternalStorageDirectory());
		ts("wx_share_screenshot_to_friend_req_from_ts", "");
		assertEquals(SendMessageToWX.Req.WXSceneSession, lastShare().scene);
		assertEquals(2, WXAPIFactory.requests.size());
	}

	@Test
	public void screenshotFromFilesFolderWhenUnmountedAndNoneSendsNothing() throws Exception {
		// With storage unmounted, the external copy is ignored and only the one in the files
		// folder is shared and deleted. The second call finds no screenshot and sends nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screenshotIn(Environment.getExternalStorageDirectory());
		File screenshot = screenshotIn(activity.getFilesDir());
		ts("wx_share_screenshot_to_friend_req_from_ts", "");
		assertEquals(1, WXAPIFactory.requests.size());
		assertFalse(screenshot.exists());
		ts("wx_share_screenshot_to_friend_req_from_ts", "");
		assertEquals(1, WXAPIFactory.requests.size());
	}

	@Test
	public void payOpensUrl() throws Exception {
		ts("wx_pay_req_from_ts", "https://pay.example/order?id=7");
		// Old pay hands the URL to an outside viewer as ACTION_VIEW.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://pay.example/order?id=7"), intent.getData());
	}

	@Test
	public void newPayOpensLocalUrl() throws Exception {
		// Code "000" opens WebViewActivity with localUrl, while any other code, such as "001",
		// opens nothing.
		newPayAnswered("{\"code\":\"000\",\"localUrl\":\"https://pay.example/page\"}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Robolectric only records the started intent, so the page is built from it here.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://pay.example/page", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void newPayWithOtherCodeOpensNothing() throws Exception {
		newPayAnswered("{\"code\":\"001\",\"localUrl\":\"https://pay.example/page\"}");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void applicationNameIsManifestLabel() throws Exception {
		// mWeChat is private, so it is read through reflection.
		Field weChat = duchang.class.getDeclaredField("mWeChat");
		weChat.setAccessible(true);
		assertEquals("duchang", ((WeChat) weChat.get(activity)).getApplicationName());
	}
}

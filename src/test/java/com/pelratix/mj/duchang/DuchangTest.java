/*
 * Robolectric tests of the duchang activity's start-up, back key and life cycle, each on a fresh
 * launch from DuchangTestBase. Calls from the game scripts go in through
 * engine.callRuntimeInterface, and replies are read from engine.egretCalls. Exit and pause are
 * checked through the EgretGameEngine log tag and the shared GotyeAPI fields.
 */
package com.pelratix.mj.duchang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class DuchangTest extends DuchangTestBase {

	@Test
	public void start() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = activity.getWindow().getAttributes().flags;
		// The mask keeps other window flags the platform sets out of the check, and both bits must
		// be set.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		// These are the options the activity handed to game_engine_set_options.
		assertEquals(activity.getFilesDir() + "/egret", engine.options.get("egret.runtime.egretRoot"));
		assertEquals("local", engine.options.get("egret.runtime.gameId"));
		assertEquals("https://game-server.example/dcmjsdk/version/update/4", engine.options.get("egret.runtime.loaderUrl"));
		assertEquals("", engine.options.get("egret.runtime.updateUrl"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The engine view is the first child of the content root, and the loading view sits inside
		// it, because game_engine_init adds it there.
		assertSame(engine.game_engine_get_view(), content.getChildAt(0));
		assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GameLoadingView);
		assertTrue(engine.runtimeInterfaces.keySet().containsAll(List.of("RuntimeInterface",
				"gotye_login_req_from_ts", "gotye_play_req_from_ts", "wx_login_req_from_ts", "wx_new_pay_req_from_ts")));
	}

	@Test
	public void runtimeInterfaceAnswers() throws Exception {
		ts("RuntimeInterface", "hello");
		// The reply does not echo "hello". It is a fixed text sent to EgretInterface.
		assertEquals("EgretInterface:A message from runtime", lastToTs());
	}

	@Test
	public void backKeyAsksBeforeExit() throws Exception {
		// Logging in first gives the exit path a voice user to log out, which is checked on a
		// later line.
		ts("gotye_login_req_from_ts", "alice");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
		// The negative button only closes the dialog, and the activity keeps running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the exit logs out of voice, and the engine's stop must be its last logged
		// call.
		assertNull(voice.user);
		List<ShadowLog.LogItem> engineLog = ShadowLog.getLogsForTag("EgretGameEngine");
		assertEquals("stop", engineLog.get(engineLog.size() - 1).msg);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResume() throws Exception {
		ts("gotye_login_req_from_ts", "alice");
		ts("gotye_enter_req_from_ts", "12");
		ts("gotye_start_req_from_ts", "");
		// With a recording running, pausing must end it (recording goes null) and pause the
		// engine.
		controller.pause();
		idle();
		assertNull(voice.recording);
		List<ShadowLog.LogItem> engineLog = ShadowLog.getLogsForTag("EgretGameEngine");
		assertEquals("pause", engineLog.get(engineLog.size() - 1).msg);
		controller.resume();
		idle();
		// After resume nothing has been sent and ts hears that the queue is empty, so the
		// recording that pause ended is neither sent nor queued for play.
		assertTrue(voice.sent.isEmpty());
		assertEquals("gotye_check_play_resp_from_java:0", lastToTs());

		// Once the activity is destroyed, incoming audio must log nothing under duchang-gotye, so
		// the activity no longer handles voice messages.
		controller.pause().stop().destroy();
		int logged = ShadowLog.getLogsForTag("duchang-gotye").size();
		voice.receiveMessage(audioFrom("bob", System.currentTimeMillis()));
		idle();
		assertEquals(logged, ShadowLog.getLogsForTag("duchang-gotye").size());
	}
}

/*
 * Shared Robolectric set-up: each test gets a newly created duchang activity and the
 * EgretGameEngine it stored in duchang.gameEngine. GotyeAPI and WXAPIFactory hold state for the
 * whole process, so launch resets them before every test. ts and idle drive the main looper, where
 * voice replies are posted.
 */
package com.pelratix.mj.duchang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.List;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches duchang as Robolectric does and plays the game scripts through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class DuchangTestBase {
	protected final GotyeAPI voice = GotyeAPI.getInstance();
	protected ActivityController<duchang> controller;
	protected duchang activity;
	protected EgretGameEngine engine;

	@Before
	public void launch() {
		// The GotyeAPI instance keeps its fields between tests. Clearing them first stops one
		// test's login, room or messages from leaking into the next.
		voice.user = null;
		voice.room = null;
		voice.recording = null;
		voice.loginCode = 0;
		voice.sent.clear();
		voice.cache.clear();
		WXAPIFactory.requests.clear();
		// setup() runs create, start and resume, so the engine is set up before it is read.
		controller = Robolectric.buildActivity(duchang.class).setup();
		activity = controller.get();
		engine = duchang.gameEngine;
	}

	@After
	public void close() {
		// Advances the clock a minute so that delayed tasks, such as pending play ends, run before
		// tear-down. Tests that destroyed the activity themselves skip the destroy.
		idleFor(60000);
		if (!activity.isDestroyed()) controller.pause().stop().destroy();
	}

	protected static GotyeMessage audioFrom(String sender, long date) {
		return new GotyeMessage(new GotyeUser(sender), GotyeMessage.GotyeMessageType.GotyeMessageTypeAudio, date);
	}

	/** A call from ts, and what follows on the main looper. */
	protected void ts(String name, String message) throws Exception {
		engine.callRuntimeInterface(name, message);
		idle();
	}

	protected List<String> toTs() {
		return engine.egretCalls;
	}

	protected String lastToTs() {
		return toTs().get(toTs().size() - 1);
	}

	protected static void idle() {
		// Runs only tasks that are due now. idleFor also moves the clock on, which delayed posts
		// need.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

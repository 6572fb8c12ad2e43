/*
 * Tests of the voice chat bridge. Each gotye_*_req_from_ts call from the scripts, and each
 * incoming room message, is checked against the GotyeAPI fields and the replies in
 * engine.egretCalls. Incoming audio is queued for play: gotye_check_play_resp_from_java carries
 * the queue length, and play start and end carry the sender's name. Replies arrive on the main
 * looper, so every step idles it.
 */
package com.pelratix.mj.duchang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;

import java.util.List;

import org.junit.Test;

public class GotyeTest extends DuchangTestBase {

	private void enterRoom12AsAlice() throws Exception {
		ts("gotye_login_req_from_ts", "alice");
		ts("gotye_enter_req_from_ts", "12");
	}

	/** Another player's audio message, lasting duration milliseconds, arrives. */
	private GotyeMessage arrives(String sender, long date, long duration) {
		GotyeMessage audio = audioFrom(sender, date);
		// playMessage waits duration milliseconds before posting onPlayStop, so idleFor(duration)
		// ends the play.
		audio.duration = duration;
		voice.receiveMessage(audio);
		idle();
		return audio;
	}

	private List<String> lastToTs(int count) {
		// Returns the last count replies, oldest first.
		return toTs().subList(toTs().size() - count, toTs().size());
	}

	@Test
	public void login() throws Exception {
		ts("gotye_login_req_from_ts", "alice");
		assertEquals("alice", voice.user.getName());
		assertEquals("gotye_login_resp_from_java:0", lastToTs());
	}

	@Test
	public void failedLoginIsTriedAgainThenPassedToTs() throws Exception {
		// A non-zero code makes login fail without setting voice.user.
		voice.loginCode = 300;
		engine.callRuntimeInterface("gotye_login_req_from_ts", "alice");
		// Task by task, as an endless retry never leaves the looper idle.
		for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		// The reset comes before close() idles the looper, so the next retry succeeds and the
		// retrying ends.
		voice.loginCode = 0;
		// After ten tasks, ts has heard of the failure exactly once, with code 300, and has heard
		// no success.
		assertEquals(List.of("gotye_login_resp_from_java:300"), toTs());
	}

	@Test
	public void logout() throws Exception {
		ts("gotye_login_req_from_ts", "alice");
		ts("gotye_logout_req_from_ts", "");
		assertNull(voice.user);
	}

	@Test
	public void enterGivesEmptyQueueAndClearsCache() throws Exception {
		enterRoom12AsAlice();
		arrives("bob", 5000, 0);
		// Entering room 13 clears the cache, and carol's message then counts as 1, so bob's
		// message from room 12 has left the queue.
		ts("gotye_enter_req_from_ts", "13");
		assertEquals(13, voice.room.getId());
		assertTrue(voice.cache.isEmpty());
		arrives("carol", 9000, 0);
		assertEquals("gotye_check_play_resp_from_java:1", lastToTs());
	}

	@Test
	public void exitStopsRecordingLeavesRoomAndDropsQueue() throws Exception {
		enterRoom12AsAlice();
		ts("gotye_start_req_from_ts", "");
		// Exit ends the recording without sending it and also leaves the room.
		ts("gotye_exit_req_from_ts", "12");
		assertNull(voice.recording);
		assertNull(voice.room);
		assertTrue(voice.cache.isEmpty());
		assertTrue(voice.sent.isEmpty());
		int calls = toTs().size();
		arrives("bob", 5000, 0);
		// With no room, incoming audio no longer reaches ts.
		assertEquals(calls, toTs().size());
	}

	@Test
	public void startAndSendQueuesOwnRecording() throws Exception {
		enterRoom12AsAlice();
		ts("gotye_start_req_from_ts", "");
		// The recording is saved before send, because stopTalk sets voice.recording back to null.
		GotyeMessage recording = voice.recording;
		ts("gotye_send_req_from_ts", "");
		assertEquals(List.of(recording), voice.sent);
		// The player's own recording is queued for play too, giving a queue of 1.
		assertEquals("gotye_check_play_resp_from_java:1", lastToTs());
	}

	@Test
	public void startAndCancelSendsNothing() throws Exception {
		enterRoom12AsAlice();
		int calls = toTs().size();
		ts("gotye_start_req_from_ts", "");
		ts("gotye_cancel_req_from_ts", "");
		assertNull(voice.recording);
		assertTrue(voice.sent.isEmpty());
		// Cancel sends no reply to ts.
		assertEquals(calls, toTs().size());
		// A cancel does not block a later recording from being sent.
		ts("gotye_start_req_from_ts", "");
		ts("gotye_send_req_from_ts", "");
		assertEquals(1, voice.sent.size());
	}

	@Test
	public void otherPlayersAudioIsQueuedAndTextIgnored() throws Exception {
		enterRoom12AsAlice();
		GotyeMessage audio = arrives("bob", 5000, 0);
		assertTrue(voice.cache.contains(audio));
		assertEquals("gotye_check_play_resp_from_java:1", lastToTs());
		int calls = toTs().size();
		// A text message gets no reply and no cache entry, so only audio is queued.
		voice.receiveMessage(new GotyeMessage(new GotyeUser("bob"), GotyeMessage.GotyeMessageType.GotyeMessageTypeText, 7000));
		idle();
		assertEquals(calls, toTs().size());
		assertEquals(1, voice.cache.size());
	}

	@Test
	public void playThenEnd() throws Exception {
		enterRoom12AsAlice();
		GotyeMessage audio = arrives("bob", 5000, 1000);
		ts("gotye_play_req_from_ts", "");
		assertEquals("gotye_play_stat_resp_from_java:bob", lastToTs());
		// After 1000 ms onPlayStop is posted. ts hears that the queue is 0 and then that play has
		// ended, and the message is deleted from the cache.
		idleFor(1000);
		assertEquals(List.of("gotye_check_play_resp_from_java:0", "gotye_play_end_resp_from_java:bob"), lastToTs(2));
		assertFalse(voice.cache.contains(audio));
	}

	@Test
	public void voiceRequestsWithoutRoomOnlyLog() throws Exception {
		ts("gotye_login_req_from_ts", "alice");
		int calls = toTs().size();
		for (String request : List.of("gotye_start_req_from_ts", "gotye_send_req_from_ts", "gotye_cancel_req_from_ts", "gotye_play_req_from_ts")) {
			ts(request, "");
		}
		assertNull(voice.recording);
		// Without a room, none of these requests starts a recording or replies to ts.
		assertEquals(calls, toTs().size());
	}

	@Test
	public void duplicateIsDeletedNotQueued() throws Exception {
		enterRoom12AsAlice();
		arrives("bob", 5000, 0);
		// Bob again, 999 ms later, counts as a duplicate, while carol at bob's own date does not.
		// The queue is 2, so the duplicate's sender and nearby date decide.
		GotyeMessage duplicate = arrives("bob", 5999, 0);
		arrives("carol", 5000, 0);
		assertFalse(voice.cache.contains(duplicate));
		assertEquals("gotye_check_play_resp_from_java:2", lastToTs());
	}

	@Test
	public void playWhilePlayingIsIgnored() throws Exception {
		enterRoom12AsAlice();
		arrives("bob", 5000, 1000);
		arrives("carol", 5000, 0);
		ts("gotye_play_req_from_ts", "");
		int calls = toTs().size();
		ts("gotye_play_req_from_ts", "");
		// A second play while bob's message is still playing sends nothing.
		assertEquals(calls, toTs().size());
	}

	@Test
	public void ownRecordingPlaysAfterCurrentMessage() throws Exception {
		enterRoom12AsAlice();
		arrives("bob", 5000, 1000);
		ts("gotye_play_req_from_ts", "");
		ts("gotye_start_req_from_ts", "");
		ts("gotye_send_req_from_ts", "");
		// Bob is still counted while his message plays, so alice's recording makes the queue 2.
		assertEquals("gotye_check_play_resp_from_java:2", lastToTs());
		idleFor(1000);
		assertEquals("gotye_play_end_resp_from_java:bob", lastToTs());
		ts("gotye_play_req_from_ts", "");
		// Alice's recording lasts 0 ms, because the looper clock does not move between start and
		// send. Its start, queue count and end therefore all arrive within one idle.
		assertEquals(List.of("gotye_play_stat_resp_from_java:alice", "gotye_check_play_resp_from_java:0",
				"gotye_play_end_resp_from_java:alice"), lastToTs(3));
	}
}

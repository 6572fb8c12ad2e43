package com.pelratix.mj.duchang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;

import java.util.List;

import org.junit.Test;

public class GotyeTest extends DuchangTestBase {

	private void enterAs(String user, String roomId) throws Exception {
		ts("gotye_login_req_from_ts", user);
		ts("gotye_enter_req_from_ts", roomId);
	}

	@Test
	public void login() throws Exception {
		ts("gotye_login_req_from_ts", "alice");
		assertEquals("alice", voice.user.getName());
		assertEquals("gotye_login_resp_from_java:0", lastToTs());
	}

	@Test
	public void logout() throws Exception {
		ts("gotye_login_req_from_ts", "alice");
		ts("gotye_logout_req_from_ts", "");
		assertNull(voice.user);
	}

	@Test
	public void enterGivesEmptyQueueAndClearsCache() throws Exception {
		enterAs("alice", "12");
		voice.receiveMessage(audioFrom("bob", 5000));
		idle();
		ts("gotye_enter_req_from_ts", "13");
		assertEquals(13, voice.room.getId());
		assertTrue(voice.cache.isEmpty());
		voice.receiveMessage(audioFrom("carol", 9000));
		idle();
		assertEquals("gotye_check_play_resp_from_java:1", lastToTs());
	}

	@Test
	public void exitStopsRecordingLeavesRoomAndDropsQueue() throws Exception {
		enterAs("alice", "12");
		ts("gotye_start_req_from_ts", "");
		ts("gotye_exit_req_from_ts", "12");
		assertNull(voice.recording);
		assertNull(voice.room);
		assertTrue(voice.cache.isEmpty());
		assertTrue(voice.sent.isEmpty());
		int calls = toTs().size();
		voice.receiveMessage(audioFrom("bob", 5000));
		idle();
		assertEquals(calls, toTs().size());
	}

	@Test
	public void startAndSendQueuesOwnRecording() throws Exception {
		enterAs("alice", "12");
		ts("gotye_start_req_from_ts", "");
		GotyeMessage recording = voice.recording;
		ts("gotye_send_req_from_ts", "");
		assertEquals(List.of(recording), voice.sent);
		assertEquals("gotye_check_play_resp_from_java:1", lastToTs());
	}

	@Test
	public void startAndCancelSendsNothing() throws Exception {
		enterAs("alice", "12");
		int calls = toTs().size();
		ts("gotye_start_req_from_ts", "");
		ts("gotye_cancel_req_from_ts", "");
		assertNull(voice.recording);
		assertTrue(voice.sent.isEmpty());
		assertEquals(calls, toTs().size());
		ts("gotye_start_req_from_ts", "");
		ts("gotye_send_req_from_ts", "");
		assertEquals(1, voice.sent.size());
	}

	@Test
	public void otherPlayersAudioIsQueuedAndTextIgnored() throws Exception {
		enterAs("alice", "12");
		GotyeMessage audio = audioFrom("bob", 5000);
		voice.receiveMessage(audio);
		idle();
		assertTrue(voice.cache.contains(audio));
		assertEquals("gotye_check_play_resp_from_java:1", lastToTs());
		int calls = toTs().size();
		voice.receiveMessage(new GotyeMessage(new GotyeUser("bob"), GotyeMessage.GotyeMessageType.GotyeMessageTypeText, 7000));
		idle();
		assertEquals(calls, toTs().size());
		assertEquals(1, voice.cache.size());
	}

	@Test
	public void playThenEnd() throws Exception {
		enterAs("alice", "12");
		GotyeMessage audio = audioFrom("bob", 5000);
		audio.duration = 1000;
		voice.receiveMessage(audio);
		idle();
		ts("gotye_play_req_from_ts", "");
		assertEquals("gotye_play_stat_resp_from_java:bob", lastToTs());
		idleFor(1000);
		List<String> calls = toTs();
		assertEquals(List.of("gotye_check_play_resp_from_java:0", "gotye_play_end_resp_from_java:bob"),
				calls.subList(calls.size() - 2, calls.size()));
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
		assertEquals(calls, toTs().size());
	}

	@Test
	public void duplicateIsDeletedNotQueued() throws Exception {
		enterAs("alice", "12");
		voice.receiveMessage(audioFrom("bob", 5000));
		GotyeMessage duplicate = audioFrom("bob", 5999);
		voice.receiveMessage(duplicate);
		voice.receiveMessage(audioFrom("carol", 5000));
		idle();
		assertFalse(voice.cache.contains(duplicate));
		assertEquals("gotye_check_play_resp_from_java:2", lastToTs());
	}

	@Test
	public void playWhilePlayingIsIgnored() throws Exception {
		enterAs("alice", "12");
		GotyeMessage audio = audioFrom("bob", 5000);
		audio.duration = 1000;
		voice.receiveMessage(audio);
		voice.receiveMessage(audioFrom("carol", 5000));
		idle();
		ts("gotye_play_req_from_ts", "");
		int calls = toTs().size();
		ts("gotye_play_req_from_ts", "");
		assertEquals(calls, toTs().size());
	}

	@Test
	public void ownRecordingPlaysAfterCurrentMessage() throws Exception {
		enterAs("alice", "12");
		GotyeMessage audio = audioFrom("bob", 5000);
		audio.duration = 1000;
		voice.receiveMessage(audio);
		idle();
		ts("gotye_play_req_from_ts", "");
		ts("gotye_start_req_from_ts", "");
		GotyeMessage recording = voice.recording;
		ts("gotye_send_req_from_ts", "");
		assertEquals("gotye_check_play_resp_from_java:2", lastToTs());
		idleFor(1000);
		assertEquals("gotye_play_end_resp_from_java:bob", lastToTs());
		assertTrue(voice.cache.contains(recording));
		ts("gotye_play_req_from_ts", "");
		List<String> calls = toTs();
		assertEquals(List.of("gotye_play_stat_resp_from_java:alice", "gotye_check_play_resp_from_java:0", "gotye_play_end_resp_from_java:alice"),
				calls.subList(calls.size() - 3, calls.size()));
	}
}

/*
 * Bridges the game's script layer to the Gotye voice chat SDK. Each *_req_from_ts name registered
 * on duchang.gameEngine calls one private method, and results go back to ts through
 * callEgretInterface. Voice clips, both recorded here and downloaded from the room, go into the
 * static msgList queue, which exists only between enterRoom and exitRoom or destroy; most handlers
 * return early while it or mRoom is null. A recording runs as start, then send or cancel, and its
 * outcome arrives in onStopTalk. Playback is play, which plays the queue head without removing it,
 * then onPlayStop, which removes it and reports the new length and the sender.
 */
package com.pelratix.mj.duchang;

import android.util.Log;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeRoom;
import com.gotye.api.GotyeUser;
import com.gotye.api.WhineMode;

import java.util.ArrayList;
import java.util.List;

public class Gotye{
	
	private static final String gTag = "duchang-gotye";
	private GotyeAPI api = GotyeAPI.getInstance();
	/**
	 * Passed as the last argument of startTalk in start.
	 */
	private static final int talkTime = 40000;
	/**
	 * Extra logins onLogin tries before it passes a failure code to ts.
	 */
	private static final int loginRetryMax = 3;
	/** Logins tried again since the last request from ts. */
	private int loginRetries = 0;
	private duchang mContext = null;
	private GotyeRoom mRoom = null;
	/**
	 * FIFO of clips waiting to play, with the head at index 0; it is null outside a room, so every
	 * user checks it first.
	 */
	private static List<GotyeMessage> msgList = null;
	/**
	 * Static flag set to 1 by play and back to 0 by onPlayStop; while it is 1, play does nothing.
	 */
	private static int isPlaying = 0;//是否正在播放，0-空闲，1-正在播放
	/**
	 * Set by pause and cleared by resume; while true, recordings, received clips and requests from
	 * ts are ignored.
	 */
	private boolean returnNotify = false;
	/**
	 * Set by cancel and cleared by start. While set, onStopTalk neither sends nor queues.
	 */
	private boolean talkCanceled = false;
	
	private interface IRuntimeInterface{
		void callback(String message);
	}
	
	private GotyeDelegate delegate = new GotyeDelegate(){

		@Override
		public void onLogin(int code, GotyeUser user) {
			Log.i(gTag, "login callback, code: " + code + " name:" + user.getName());
			
			// Codes 0, 5 and 6 are passed to ts. Any other code logs in again with the same name,
			// up to loginRetryMax times, and is then passed to ts.
			switch(code)
			{
				case 0:
				case 5:
				case 6:
					//将登陆结果通知ts
					duchang.gameEngine.callEgretInterface("gotye_login_resp_from_java", String.valueOf(code));
					break;
				// Example: a failing code while loginRetries is 0, 1 or 2 logs in again and
				// increments it; the fourth failure sees 3, which is not below 3, and is reported.
				default:
					//其他情况，重新登陆
					if (loginRetries++ < loginRetryMax)
					{
						// user.getName() is reused, so the retry signs in with the same id that
						// login was given.
						api.login(user.getName(), null);
						break;
					}
					duchang.gameEngine.callEgretInterface("gotye_login_resp_from_java", String.valueOf(code));
					break;
			}
		}

		@Override
		public void onSendMessage(int code, GotyeMessage msg) {
			Log.i(gTag, "onSendMessage:" + code);
		}
		
		@Override
		public void onStopTalk(int code, GotyeMessage message, boolean canceled) {
			// Besides cancel, a pause through returnNotify also drops the recording.
			if (returnNotify || talkCanceled) return;
			if (mRoom == null)
			{
				Log.i(gTag, "onStopTalk room is null");
				return;
			}
			// A null message leaves nothing to send or queue.
			if (message == null) return;
			//开始发送message
			api.sendMessage(message);
			//存于缓存msgList
			if (msgList == null)
			{
				Log.i(gTag, "onStopTalk msgList is null");
				return;
			}
			// A clip that matches a queued one by sender and date is not queued a second time;
			// only its local file is deleted.
			if (isMsgExist(message))
			{
				//如果存在，直接删除本地文件
				api.deleteMessage(message);
			}
			else{
				// Own recordings are appended at the tail, as downloads are.
				msgList.add(message);
				//通知ts当前列表长度
				int len = msgList.size();
				duchang.gameEngine.callEgretInterface("gotye_check_play_resp_from_java", String.valueOf(len));
			}
		}

		@Override
		public void onEnterRoom(int code, GotyeRoom room) {
			Log.i(gTag, "onEnterRoom, roomId: " + room.getId());
			// Each room entry clears the SDK cache.
			api.clearCache();
		}

		@Override
		public void onPlayStop(int code) {
			// Reset before the returnNotify check, so a clip that finishes while paused does not
			// leave play blocked.
			isPlaying = 0;
			if (returnNotify) return;
			if (msgList == null) 
			{
				Log.i(gTag, "onPlayStop msgList is null");
				return;
			}
			else
			{
				if (msgList.isEmpty())
				{
					Log.i(gTag, "onPlayStop msgList is empty");
					return;
				}
				if (mRoom == null)
				{
					Log.i(gTag, "onPlayStop room is null");
					return;
				}
				else {
					// This is the clip play started, because play reads index 0 without removing
					// it and new clips only join at the tail.
					GotyeMessage msg = msgList.get(0);
					msgList.remove(0);//从列表中删除此文件
					int len = msgList.size();
					duchang.gameEngine.callEgretInterface("gotye_check_play_resp_from_java", String.valueOf(len));
					// The played clip's local file is deleted, and the sender's name tells ts
					// whose clip ended.
					api.deleteMessage(msg);
					String userId = msg.getSender().getName();
					duchang.gameEngine.callEgretInterface("gotye_play_end_resp_from_java", userId);
				}
			}
		}
		
		// Treats a clip as already queued when some entry has the same getDate()/1000 and the same
		// nonempty sender name. Example: dates 1500 and 1999 both give 1, so they match for one
		// sender. Entries whose quotient is 0 are skipped, and a null list counts as a match, so
		// the caller deletes the clip.
		private boolean isMsgExist(GotyeMessage message)
		{
			boolean exist = false;
			if (msgList == null) 
			{
				Log.i(gTag, "checkSameMsg msgList is null");
				exist = true;
			}
			else
			{
				long dmsg = (message.getDate() / 1000);
				String msgName = message.getSender().getName();
				for (int i=0; i<msgList.size(); i++)
				{
					GotyeMessage msg = msgList.get(i);
					long dm = (msg.getDate() / 1000);
					if (dm == 0)
					{
						continue;
					}
					if (dm == dmsg)
					{
						//判断是否为同一个用户
						String mName = msg.getSender().getName();
						if (!mName.equals(""))
						{
							if (mName.equals(msgName))
							{
								exist = true;
								break;
							}
						}
					}
				}
			}
			return exist;
		}

		@Override
		public void onReceiveMessage(GotyeMessage message) {
			if (returnNotify) return;
			Log.i(gTag, "onReceiveMessage from: " + message.getSender().getName() + ", message type is " + message.getType());
			if (msgList == null)
			{
				Log.i(gTag, "onReceiveMessage msgList is null");
				return;
			}
			if (mRoom == null)
			{
				Log.i(gTag, "onReceiveMessage room is null");
				return;
			}
			switch(message.getType())
			{
				case GotyeMessageTypeAudio:
					//语音消息，下载后入队
					api.downloadMediaInMessage(message);
					break;
				case GotyeMessageTypeText:
					//文本信息
					break;
				default:
					break;
			}
		}
		
		@Override
		public void onDownloadMediaInMessage(int code, GotyeMessage message) {
			if (returnNotify) return;
			if (msgList == null)
			{
				Log.i(gTag, "onDownloadMediaInMessage msgList is null");
				return;
			}
			if (mRoom == null)
			{
				Log.i(gTag, "onDownloadMediaInMessage room is null");
				return;
			}
			//放入队列
			//先判断是否存在队列中，是则删除本地文件，否则入队
			if (isMsgExist(message))
			{
				//如果存在，直接删除本地文件
				api.deleteMessage(message);
			}
			else{
				// Appended at the tail, so clips play in the order their downloads complete.
				msgList.add(message);
				//通知ts当前列表长度
				int len = msgList.size();
				duchang.gameEngine.callEgretInterface("gotye_check_play_resp_from_java", String.valueOf(len));
			}
		}

	};
	
	/**
	 * Registers the ts handlers, then initialises the SDK with the Gotye app key and attaches the
	 * delegate that receives every SDK callback.
	 */
	public Gotye(duchang context)
	{
		mContext = context;
		registerInterface();
		api.init(mContext, Constants.GOTYE_APP_KEY);
		api.addListener(delegate);
	}
	
	/**
	 * The string from ts is a user id for login and a room id for enter and exit; the other
	 * handlers ignore it.
	 */
	private void registerInterface(){
		duchang.gameEngine.setRuntimeInterface("gotye_login_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String userId) {
				login(userId);
			}
		});
		duchang.gameEngine.setRuntimeInterface("gotye_logout_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String message) {
				logout();
			}
		});
		duchang.gameEngine.setRuntimeInterface("gotye_enter_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String roomId) {
				enterRoom(roomId);
			}
		});
		duchang.gameEngine.setRuntimeInterface("gotye_exit_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String roomId) {
				exitRoom(roomId);
			}
		});
		duchang.gameEngine.setRuntimeInterface("gotye_start_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String message) {
				start();
			}
		});
		duchang.gameEngine.setRuntimeInterface("gotye_send_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String message) {
				send();
			}
		});
		duchang.gameEngine.setRuntimeInterface("gotye_cancel_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String message) {
				cancel();
			}
		});
		duchang.gameEngine.setRuntimeInterface("gotye_play_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String message) {
				play();
			}
		});
	}
	
	private void login(String userId){
		// A fresh request from ts resets the retry count that onLogin uses.
		loginRetries = 0;
		api.login(userId, null);
	}
	
	public void logout(){
		api.logout();
	}
	
	private void enterRoom(String roomId){
		// Each entry starts with an empty queue, which discards clips from an earlier room.
		msgList = new ArrayList<GotyeMessage>();
		// A roomId that is not a decimal long throws NumberFormatException.
		mRoom = new GotyeRoom(Long.valueOf(roomId));
		api.enterRoom(mRoom);
		Log.i(gTag, "enterRoom:" + roomId);
	}
	
	private void exitRoom(String roomId){
		// Stops any recording in progress before leaving.
		api.stopTalk();
		mRoom = new GotyeRoom(Long.valueOf(roomId));
		//离开房间，清理缓存
		api.leaveRoom(mRoom);
		api.clearCache();
		// With both cleared, later handlers and requests return early until the next enterRoom.
		mRoom = null;
		msgList = null;
		Log.i(gTag, "exitRoom:" + roomId);
	}
	
	private void start()
	{
		if (returnNotify) return;
		if (mRoom == null)
		{
			Log.i(gTag, "cancel room is null");
			return;
		}
		//开始录音
		talkCanceled = false;
		Log.i(gTag, "start:" + msgList.size());
		api.startTalk(mRoom, WhineMode.DEFAULT, false, talkTime);
	}
	
	private void send()
	{
		if (returnNotify) return;
		if (msgList == null)
		{
			Log.i(gTag, "cancel msgList is null");
			return;
		}
		if (mRoom == null)
		{
			Log.i(gTag, "send room is null");
			return;
		}
		//结束录音并发送
		Log.i(gTag, "send" + msgList.size());
		// The recording is sent and queued in onStopTalk, not here.
		api.stopTalk();
		//必须等到回调之后才能将下一项值放入，防止bug
	}
	
	private void cancel()
	{
		if (returnNotify) return;
		if (msgList == null)
		{
			Log.i(gTag, "cancel msgList is null");
			return;
		}
		if (mRoom == null)
		{
			Log.i(gTag, "cancel room is null");
			return;
		}
		//取消录音
		Log.i(gTag, "cancel" + msgList.size());
		// The same call as send, but talkCanceled makes onStopTalk drop the recording.
		talkCanceled = true;
		api.stopTalk();
	}
	
	private void play()
	{
		// Only one clip plays at a time; a request while isPlaying is 1 is ignored, not deferred.
		if (isPlaying == 1 || returnNotify) return;
		if (msgList == null)
		{
			Log.i(gTag, "play msgList is null");
			return;
		}
		if (mRoom == null)
		{
			Log.i(gTag, "play room is null");
			return;
		}
		if (msgList.isEmpty())
		{
			Log.i(gTag, "msgList is empty");
		}
		else
		{
			GotyeMessage msg = msgList.get(0);
			// Marked before playMessage; onPlayStop clears it.
			isPlaying = 1;
			api.playMessage(msg);
			String userId = msg.getSender().getName();
			duchang.gameEngine.callEgretInterface("gotye_play_stat_resp_from_java", userId);
		}
	}
	
	/**
	 * Detaches the delegate so SDK callbacks no longer reach this object, and drops the room and
	 * the queue.
	 */
	public void destroy(){
		api.removeListener(delegate);
		mRoom = null;
		msgList = null;
		mContext = null;
	}
	
	public void pause()
	{
		returnNotify = true;
		// returnNotify is set before stopTalk, so onStopTalk drops the recording instead of
		// sending it.
		api.stopTalk();
	}
	
	public void resume()
	{
		returnNotify = false;
		if (msgList == null)
		{
			Log.i(gTag, "resume msgList is null");
			return;
		}
		if (mRoom == null)
		{
			Log.i(gTag, "resume room is null");
			return;
		}
		// Reports the queue length again, since length updates to ts were skipped while paused.
		int len = msgList.size();
		duchang.gameEngine.callEgretInterface("gotye_check_play_resp_from_java", String.valueOf(len));
	}
}

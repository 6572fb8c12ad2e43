/*
 * Carries requests from the game's script layer to the WeChat SDK. registerInterface binds each
 * wx_*_req_from_ts name to a method: login, sharing a link or a saved screenshot to a friend's
 * chat or to the timeline, or one of two payment paths. The constructor keeps the activity and its
 * application context, registers those names, then creates the IWXAPI and registers it with the
 * WeChat app id. pay opens a URL directly, while newPay hands its string to duchang.handler.
 */
package com.pelratix.mj.duchang;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WeChat{
	private duchang _context;
	private static final String wTag = "duchang-wechat";
	private IWXAPI api;
	private static final String pngPath = "/duchang_screenshot.png";
	private static final String iconPath = "/res/drawable/ic_launcher.png";
	/**
	 * Static application context; getFileDir reads the files directory from it.
	 */
	public static Context mContext = null;
	
	private interface IRuntimeInterface{
		void callback(String desc);
	}
	
	public WeChat(duchang context)
	{
		_context = context;
		mContext = _context.getApplicationContext();
		registerInterface();
		
		// The final true asks the SDK to check the app's signature.
		api = WXAPIFactory.createWXAPI(_context, Constants.WECHAT_APP_ID, true);
		api.registerApp(Constants.WECHAT_APP_ID);
	}
	
	public void registerInterface()
	{
		duchang.gameEngine.setRuntimeInterface("wx_login_req_from_ts", new IRuntimeInterface(){

			@Override
			public void callback(String message) {
				login();
			}
		});
		duchang.gameEngine.setRuntimeInterface("wx_share_info_to_zone_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String desc) {
				shareInfo(desc, false);
			}
		});
		duchang.gameEngine.setRuntimeInterface("wx_share_info_to_friend_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String desc) {
				shareInfo(desc, true);
			}
		});
		duchang.gameEngine.setRuntimeInterface("wx_share_screenshot_to_zone_req_from_ts", new IRuntimeInterface(){
			public void callback(String desc) {
				shareScreenshot(desc, false);
			}
		});
		duchang.gameEngine.setRuntimeInterface("wx_share_screenshot_to_friend_req_from_ts", new IRuntimeInterface(){
			public void callback(String desc) {
				shareScreenshot(desc, true);
			}
		});
		duchang.gameEngine.setRuntimeInterface("wx_pay_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String desc) {
				pay(desc);
			}
		});
		duchang.gameEngine.setRuntimeInterface("wx_new_pay_req_from_ts", new IRuntimeInterface(){
			@Override
			public void callback(String desc) {
				newPay(desc);
			}
		});
	}
	
	/**
	 * Reads the label the package manager holds for this package.
	 */
	public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = _context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
           
        }
        String applicationName =(String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }
	
	private void pay(String desc)
	{
		// desc must be a full URI; if no activity can view it, startActivity throws
		// ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(desc));
		_context.startActivity(intent);
	}
	
	private void newPay(String desc)
	{
		// desc is forwarded unchanged to duchang.handler as PAY_INIT.
		Message msg = new Message();
		msg.obj = desc;
		msg.what = duchang.PAY_INIT;
		duchang.handler.sendMessage(msg);
	}
	
	private void login()
	{
		// The scope asks for the user's profile, and WeChat returns the state string with the
		// result so the reply can be matched; the sendReq result is only logged.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "duchang_mahjong_app";
		boolean ret = api.sendReq(req);
		Log.i(wTag, "login:" + ret);
	}
	
	private void shareInfo(String desc, Boolean isfriend)
	{
		//desc的内容：网页链接，标题，内容（以逗号分隔）
		String[] content = desc.split(",");
		WXWebpageObject webpage = new WXWebpageObject();
		// Fewer than three comma-separated parts throws ArrayIndexOutOfBoundsException, a comma
		// inside the title shifts the parts, and any parts past the third are ignored. Example:
		// "u,t,d" gives url u, title t and description d.
		webpage.webpageUrl = content[0];
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = content[1];
		msg.description = content[2];
		Bitmap thumb = null;
		// The thumbnail is the launcher icon, read as a classpath resource at iconPath.
		try (InputStream icon = getClass().getResourceAsStream(iconPath)) {
			thumb = BitmapFactory.decodeStream(icon);
		} catch (IOException e) {
			// Only closing throws here, and the icon is already read.
		}
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// true targets a single chat, the *_to_friend names, and false targets the timeline, the
		// *_to_zone names.
		req.scene = isfriend? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}
	
	private File getSDCardPath(){
		File sdcardDir = null;
		// Null when external storage is not mounted, which sends shareScreenshot to the internal
		// files directory.
		Boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdcardExist){
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir;
	}
	
	private File getFileDir(){
		return mContext.getFilesDir();
	}
	
	private void shareScreenshot(String desc, Boolean isfriend)
	{
		File filePath = null;
		String fileName = null;
		// The screenshot is looked for on external storage first, then in the app files directory.
		// Example: storage that is mounted but lacks the file falls back to getFilesDir() plus
		// pngPath.
		filePath = getSDCardPath();
		if (filePath != null){
			fileName = filePath.toString() + pngPath;
			File file = new File(fileName);
			if (!file.exists()){
				filePath = getFileDir();
				fileName = filePath.toString() + pngPath;
			}
		}else{
			filePath = getFileDir();
			fileName = filePath.toString() + pngPath;
		}
		
		File file = new File(fileName);
		// With no screenshot in either place, nothing is sent and ts gets no reply.
		if (file.exists())
		{
			Bitmap bmp = BitmapFactory.decodeFile(fileName);
			WXImageObject imgObj = new WXImageObject(bmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("screenshot");
			req.message = msg;
			req.scene = isfriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			// Deleted after sending, so the next share needs a newly saved screenshot.
			file.delete();
		}
	}
	
	private String buildTransaction(final String type) {
		// Tags a request with its type and the current milliseconds; for example "screenshot" at
		// 12345 gives "screenshot12345", and a null type gives the digits alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + String.valueOf(System.currentTimeMillis()));
	}
}

package com.pelratix.mj.duchang;

import android.os.Message;

/**
 * Posts to url and passes the response content to duchang.handler as PAY_REQ.
 */
public class NetworkTask implements Runnable{

	private String url;
	
	public NetworkTask(String url){
		this.url = url;
	}
	
	@Override
	public void run() {
		HttpResponse response = HttpUtils.postForm(url, null, null);
		Message msg = new Message();
		msg.obj = response.getContent();
		msg.what = duchang.PAY_REQ;
		duchang.handler.sendMessage(msg);
	}

}

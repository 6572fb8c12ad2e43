package com.pelratix.mj.duchang;

/**
 * The body of a reply to HttpUtils.postForm.
 */
public class HttpResponse{
	private String content;
	
	public HttpResponse(String content){
		this.content = content;
	}
	
	public String getContent(){
		return content;
	}
}

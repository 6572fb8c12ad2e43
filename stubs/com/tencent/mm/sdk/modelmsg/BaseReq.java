package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's request base: what the WeChat app is handed. */
public abstract class BaseReq {
    public String transaction;
}

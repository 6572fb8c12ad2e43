package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.BaseReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat app (sign-in and share). It keeps the registered app id and, in order,
 * every request that it is handed.
 */
public class WXAPIFactory {
    public static String appId;
    public static final List<BaseReq> requests = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                WXAPIFactory.appId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WeChat", "sendReq: " + req.getClass().getName() + " " + req.transaction);
                requests.add(req);
                return true;
            }
        };
    }
}

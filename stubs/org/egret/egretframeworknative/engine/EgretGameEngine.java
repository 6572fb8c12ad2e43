package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Egret game engine, which runs the game's scripts (ts). It keeps the options,
 * shows the loading view, keeps the runtime interfaces that Java registers and logs what Java
 * tells ts. callRuntimeInterface plays the scripts' part.
 */
public class EgretGameEngine {
    private static final String TAG = "EgretGameEngine";

    public HashMap<String, Object> options;
    private View loadingView;
    private FrameLayout view;
    public final Map<String, Object> runtimeInterfaces = new HashMap<>();
    /** Each call to callEgretInterface, in order, as "name:message". */
    public final List<String> egretCalls = new ArrayList<>();

    public void game_engine_set_options(HashMap<String, Object> options) {
        this.options = options;
        Log.i(TAG, "options: " + options);
    }

    public void game_engine_set_loading_view(View loadingView) {
        this.loadingView = loadingView;
    }

    public void game_engine_init(Context context) {
        view = new FrameLayout(context);
        view.addView(loadingView);
    }

    public View game_engine_get_view() {
        return view;
    }

    public void setRuntimeInterface(String name, Object runtimeInterface) {
        runtimeInterfaces.put(name, runtimeInterface);
        Log.i(TAG, "runtime interface: " + name);
    }

    public void callEgretInterface(String name, String message) {
        Log.i(TAG, "to ts: " + name + " " + message);
        egretCalls.add(name + ":" + message);
    }

    /** A call from ts: callback(message) on the interface registered under name. */
    public void callRuntimeInterface(String name, String message) throws Exception {
        Object runtimeInterface = runtimeInterfaces.get(name);
        Method callback = runtimeInterface.getClass().getMethod("callback", String.class);
        callback.setAccessible(true);
        callback.invoke(runtimeInterface, message);
    }

    public void game_engine_onPause() {
        Log.i(TAG, "pause");
    }

    public void game_engine_onResume() {
        Log.i(TAG, "resume");
    }

    public void game_engine_onStop() {
        Log.i(TAG, "stop");
    }
}

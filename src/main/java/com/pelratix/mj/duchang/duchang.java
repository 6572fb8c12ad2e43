/*
 * Hosts an Egret game engine in a full-screen activity and routes payment messages, back-key exits
 * and lifecycle events to it and to a Gotye object. onCreate fills the loader and update URLs,
 * builds the option map from them, initialises the engine and shows its view. A static handler
 * receives payment messages: one starts a network task, the other opens a web page when the reply
 * code is "000". The pause, resume, exit and destroy paths forward each event to both the engine
 * and mGotye.
 */
package com.pelratix.mj.duchang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngine;

public class duchang extends Activity {
    private String egretRoot;
    private String gameId;
    private String loaderUrl;

    private static final String EGRET_ROOT = "egret";
    private static final String EGRET_PUBLISH_ZIP = "game_code_1001.zip";
    private String updateUrl;

    public static EgretGameEngine gameEngine = null;

    protected static final String mTag = "duchang-android";

    private boolean bUsingPlugin = false;
    private int defaultMode = 1;

    private static duchang _duchang;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Engine files live under the app's private files directory, in an "egret" subfolder.
        egretRoot = new File(this.getFilesDir(), EGRET_ROOT).getAbsolutePath();

        gameId = "local";
        // This must run before getGameOptions, because the options map reads loaderUrl and
        // updateUrl; with defaultMode 1 the remote loader URL is used.
        setLoaderUrl(this.defaultMode);

        gameEngine = new EgretGameEngine();
        HashMap<String, Object> options = getGameOptions();
        // Options are set before init, and init must come before game_engine_get_view so that a
        // view exists to show.
        gameEngine.game_engine_set_options(options);

        gameEngine.game_engine_set_loading_view(new GameLoadingView(this));
        setInterfaces();
        gameEngine.game_engine_init(this);
        View gameEngineView = gameEngine.game_engine_get_view();

        setContentView(gameEngineView);

        mGotye = new Gotye(this);
        mWeChat = new WeChat(this);


        // The static handler reads this reference when it opens the web view, so a PAY_REQ message
        // handled before this line would pass null.
        _duchang =  this;


    }


    static final int PAY_INIT = 1;
    static final int PAY_REQ = 2;


    /**
     * Messages are dispatched on what; msg.obj must be a String for both cases, and any unknown
     * what is ignored.
     */
    static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
          switch (msg.what){
              case PAY_INIT:
                  String turl = msg.obj.toString();
                  // The network request runs on a new thread, so handleMessage returns at once.
                  new Thread(new NetworkTask(turl)).start();

                  break;

              case PAY_REQ:

                  String jsonstring = (String)msg.obj;
                  JSONObject json = JSONObject.parseObject(jsonstring);
                  String code =json.getString("code");
                  // Putting the constant first means a reply without "code" (getString gives null)
                  // is skipped instead of throwing; any code other than "000" also does nothing.
                  if ("000".equals(code)) {
                      String url = json.getString("localUrl");
                      WebViewActivity.initWebViewActivity(_duchang,url);
                  }

                  break;
          }


        }
    };




    private void setInterfaces(){

        // Whatever message the game sends, the callback ignores it and sends the same fixed string
        // back to "EgretInterface".
        gameEngine.setRuntimeInterface("RuntimeInterface", new IRuntimeInterface(){

            public void callback(String message){

                gameEngine.callEgretInterface("EgretInterface", "A message from runtime");
            }

        });
    }

    private interface IRuntimeInterface {
        void callback(String message);
    }

    /**
     * game init options
     */
    private HashMap<String, Object> getGameOptions(){

        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("egret.runtime.egretRoot", egretRoot);
        options.put("egret.runtime.gameId", gameId);
        options.put("egret.runtime.loaderUrl", loaderUrl);
        options.put("egret.runtime.updateUrl", updateUrl);

        // bUsingPlugin is false, so by default these GL view and plugin entries are left out of
        // the options.
        if(bUsingPlugin) {
            String pluginConf = "{'plugins':[{'name':'androidca','class':'org.egret.egretframeworknative.CameraAudio','types':'jar,so'}]}";

            options.put("egret.runtime.gl2jniview", "true");

            options.put("egret.runtime.pluginconfiguration", pluginConf);
        }


        return options;
    }


    /**
     * Mode 1 gives the remote loader, mode 2 gives an empty loader, and any other value loads the
     * bundled zip; updateUrl is empty in all three.
     */
    private void setLoaderUrl(int mode){
        switch (mode){
            case 1:  //网络模式
               this.loaderUrl = "https://game-server.example/dcmjsdk/version/update/4";
                this.updateUrl = "";
                break;
            case 2:  //测试模式
                this.loaderUrl = "";
                this.updateUrl = "";
                break;
            default: //本地模式
                this.loaderUrl = EGRET_PUBLISH_ZIP;
                this.updateUrl  = "";
                break;
        }

    }

    private WeChat mWeChat;
    public Gotye mGotye;

    private void showExitDialog() {
        new AlertDialog.Builder(this).setTitle("退出游戏").setMessage("您确定要退出游戏吗？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming logs out of mGotye and stops the engine before finish()
                        // closes the activity.
                        mGotye.logout();
                        gameEngine.game_engine_onStop();
                        finish();
                    }
                }).create().show();
    }

    @Override
    protected void onDestroy() {
        mGotye.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mGotye pauses before the engine, and onResume restores them in the opposite order.
        mGotye.pause();

        gameEngine.game_engine_onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        gameEngine.game_engine_onResume();

        mGotye.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and only opens the confirmation dialog; every other key falls
            // through to the default handling.
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

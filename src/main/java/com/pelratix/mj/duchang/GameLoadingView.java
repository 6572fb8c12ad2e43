package com.pelratix.mj.duchang;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown by the engine while the game loads.
 */
public class GameLoadingView extends TextView{
	
	public GameLoadingView(Context context){
		super(context);
		setText("正在加载…");
		setGravity(Gravity.CENTER);
	}
}

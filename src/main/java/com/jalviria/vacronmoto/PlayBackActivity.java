/*
 * Hosts two child pages, query and video, inside ll_container using the ActivityGroup's
 * LocalActivityManager. setActivity_tab swaps the one child shown, starting on the video page. The
 * static group and ll_container fields let the child pages reach this host through the class. The
 * back key finishes the whole group through back(true).
 */
package com.jalviria.vacronmoto;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayBackActivity extends ActivityGroup {
    /**
     * A static list, so it outlives any single instance and can be reached by class name from the
     * child pages.
     */
    public static ArrayList<HashMap<String, String>> playBackDataList = new ArrayList<HashMap<String, String>>();

    private ArrayList<View> history;
    private ArrayList<Activity> history1 ;

    /**
     * Assigned in onCreate. Until then it is null for any caller that goes through
     * PlayBackActivity.group.
     */
    public static PlayBackActivity   group = null;
    // 查詢類型
    public static final int QUERY_TYPE			= 1;
    // 影片類型
    public static final int VIDEO_TYPE			= 2;

    /**
     * Starts at VIDEO_TYPE, the page onCreate opens.
     */
    public  int selectTab = VIDEO_TYPE;//紀錄目前停留的頁面

    /**
     * setActivity_tab relies on this being set. Calling it before onCreate throws inside the try
     * and only logs "setActivity_tab err".
     */
    public static LinearLayout ll_container =null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playback);

        ll_container   = findViewById(R.id.ll_container);

        group=this;
        // history must exist before replaceView or getSize is called, or they throw.
        history = new ArrayList<View>();
        setActivity_tab(VIDEO_TYPE,this);//預設開啟 影片回放頁面
    }
    //開啟 新 tab 頁面
    public void setActivity_tab(int childindex,Context mC) {
        try {
            Intent intent;
            // Clearing first keeps exactly one child's decor view in the container. The fixed ids
            // "Module1" and "Module2" let LocalActivityManager reuse the same child activity on
            // later switches. An unknown index leaves the container empty and selectTab unchanged.
            ll_container.removeAllViews();//移除 原頁面
            switch (childindex) {
                case QUERY_TYPE:
                    selectTab = QUERY_TYPE;
                    intent = new Intent(mC, PlaybackQueryActivity.class);
                    ll_container.addView(getLocalActivityManager().startActivity("Module1",
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
                    break;
                case VIDEO_TYPE:
                    selectTab = VIDEO_TYPE;
                    intent = new Intent(mC, PlayBackVideoActivity.class);
                    ll_container.addView(getLocalActivityManager().startActivity("Module2",
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            Log.d("TAG", "setActivity_tab err");
        }
    }
    /*
     * 換頁
     */
    public void replaceView(View v) {
        // Replaces the whole window content, not just ll_container, and records the view so
        // getSize counts it.
        history.add(v);
        setContentView(v);
    }
    /*
     * 恢復
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("TAG", "PlayBackActivity onResume()");
    }
    /*
     * 暫停
     */
    @Override
    protected void onPause() {
        super.onPause();
        // back(false) does not finish, so pausing leaves the group and its children in place.
        back(false);
    }
    /*
     * 刪除
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /*
     * 回上頁
     */
    public void back(boolean finish) {
        // Only a true argument finishes. Any exception from finish is logged and dropped.
        if(finish){
            try{
                finish();
            }catch (Exception e){
                Log.d("TAG", "back err");
            }
        }
    }
    /*
     * 後面有幾頁
     */
    public int getSize() {
        return history.size();
    }

    //-----------------返回鍵------------------//
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key is reported as handled, so none reaches the default handling. The back key
        // also finishes the group.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            back(true);
        }
        return true;
    }

    public int getSelectTab(){
        return selectTab;
    }
}

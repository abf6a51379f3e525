/*
 * Main menu screen that opens each feature page and shows the phone's current locality. Each menu
 * button passes a TYPE_* value to goToActivity, which starts Table_Flow with that value as
 * "tab_type" and then closes this screen. Once location permission is granted (request code 101),
 * a worker thread resolves the locality and posts what=1 to handler, which writes it into
 * tv_location on the main thread. Every onStart asks Util.versionCheckToServer to report back
 * through Msg01Handler, which may show a blocking update dialog. It also starts
 * streamTransferService when the device GPS switch is "Y".
 */
package com.jalviria.vacronmoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviria.service.streamTransferService;
import com.jalviria.vacronmoto.util.FontFitTextView;
import com.jalviria.vacronmoto.util.GetLocation;
import com.jalviria.vacronmoto.util.Util;

public class MenuActivity extends Activity
{
    /**
     * Written by the worker thread in setCurrentLocalityThread and read on the main thread by
     * handler. It is set to "" when the lookup throws, so the label then gets cleared.
     */
    private String CurrentLocality = "";

    private FontFitTextView		tv_location	= null;

    private ImageButton iBtn_Live		= null;
    private ImageButton iBtn_PlayBack		= null;
    private ImageButton iBtn_Download	= null;
    private ImageButton iBtn_SaveRecords	= null;
    private ImageButton iBtn_AD   = null;
    private ImageButton ibtn_about			= null;
    private ImageButton iBtn_Setting	= null;

    /**
     * goToActivity sends these values to Table_Flow under the "tab_type" key. TYPE_LIVE through
     * TYPE_SETTING are the values the menu buttons pass.
     */
    public final static int TYPE_LIVE    = 1;
    public final static int TYPE_PLAYBACK  = 2;
    public final static int TYPE_DOWNLOAD= 3;
    public final static int TYPE_SAVELIST = 4;
    public final static int TYPE_SETTING	= 5;
    public final static int TYPE_RECODE = 6;

    public static boolean isCreate = false; // 是否create

    /**
     * Shows the pressed image on down and the released image on up. Returning false leaves the
     * event unconsumed, so the About click listener still fires.
     */
    private View.OnTouchListener iBtnAboutTouchListenerfocolor = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                ibtn_about.setImageResource(R.drawable.about_down);
                Log.i("log", "action_down");
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                Log.i("log", "action_up");
                ibtn_about.setImageResource(R.drawable.about_up);
            }
            return false;
        }
    };

    /**
     * Shared by the Live, PlayBack, Download, SaveRecords and Setting buttons. The background
     * turns white on press and transparent on release, and returning false keeps their click
     * listeners working.
     */
    private View.OnTouchListener iBtnTouchListenerfocolor = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundColor(Color.parseColor("#ffffff"));
                Log.i("log", "action_down");

            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                Log.i("log", "action_up");
                v.setBackgroundColor(Color.parseColor("#00000000"));
            }
            return false;
        }
    };

    /**
     * Returning true for down and up consumes those events, so a view using this listener would
     * get no click from that gesture.
     */
    private View.OnTouchListener iBtnADTouchListenerfocolor = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                Log.i("log", "action_down");
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                Log.i("log", "action_up");
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener iBtn_AboutOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {

            Util.showAboutDialog(MenuActivity.this);
        }
    };

    /**
     * Each menu click listener only maps its button to a TYPE_* constant and hands it to
     * goToActivity.
     */
    private View.OnClickListener iBtn_LiveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            goToActivity(TYPE_LIVE);
        }
    };


    private View.OnClickListener iBtn_PlayBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            goToActivity(TYPE_PLAYBACK);
        }
    };

    private View.OnClickListener iBtn_DownloadOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {

            goToActivity(TYPE_DOWNLOAD);
        }
    };

    private View.OnClickListener iBtn_SaveRecordsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            goToActivity(TYPE_SAVELIST);
        }
    };

    private View.OnClickListener iBtn_ADOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
        }
    };

    private View.OnClickListener iBtn_SettingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            goToActivity(TYPE_SETTING);
        }
    };

    // 更新地點文字，在Message會呼叫的地方
    private Handler handler = new Handler()
    {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg)
        {
            // 0x01 equals the what=1 posted by setCurrentLocalityThread. This Handler was built on
            // the main thread with the activity, so the view update here runs on the UI thread.
            if(msg.what == 0x01)
            {
                try{
                    // A null or empty locality clears the label. Any exception from the view is
                    // swallowed, so a failed update leaves the old text.
                    if(CurrentLocality!=null && !CurrentLocality.equals(""))
                    {
                        tv_location.setText(CurrentLocality);
                    }
                    else
                    {
                        tv_location.setText("");
                    }
                }catch (Exception e){

                }

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the result of Util.versionCheckToServer, started in onStart, and decides whether to
     * show the update dialog. Only messages with what == 1 are acted on.
     */
    @SuppressLint("HandlerLeak")
    private Handler Msg01Handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            int msgTag = msg.what;
            if(msgTag == 1)
            {
                // The installed version name. It falls back to "" if the lookup fails, which turns
                // every comparison below into "no dialog".
                boolean isShowNewVerDialog = false;
                String phoneVer = "";
                try
                {
                    phoneVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch (Exception e)
                {
                    phoneVer = "";
                    e.printStackTrace();
                }

                try
                {
                    // With a 7-element array, element 0 equal to "N" forces the dialog. Otherwise,
                    // element 2 equal to "N" compares the installed version with the cached
                    // "ServerVersionNum" string. A null obj or any other length skips straight to
                    // that cached comparison. An obj that is not an Object[] throws and ends up in
                    // the catch that logs "V Show err".
                    Object[] newObj = (Object[]) msg.obj;
                    if (newObj != null && 7 == newObj.length)
                    {
                        if (((String) newObj[0]).equals("N"))
                        {
                            isShowNewVerDialog = true;
                        }
                        else
                        {
                            if (((String) newObj[2]).equals("N"))
                            {
                                if (null != phoneVer && !"".equals(phoneVer))
                                {
                                    String serverVersionNo = Util.ReadStringFromFile("ServerVersionNum", MenuActivity.this);
                                    // With no cached server version there is nothing to compare
                                    // against, so no dialog is shown.
                                    if(null == serverVersionNo || "".equals(serverVersionNo))
                                    {
                                        isShowNewVerDialog = false;
                                    }
                                    else
                                    {
                                        // The dialog is shown only when Util.versionCompare
                                        // returns "N" for the installed version against the cached
                                        // one.
                                        if (Util.versionCompare(phoneVer, serverVersionNo).equals("N"))
                                        {
                                            isShowNewVerDialog = true;
                                        }
                                    }
                                }
                            }
                        }

                    }
                    else
                    {
                        // The same cached-version comparison as above, used when the server result
                        // is not a 7-element array.
                        String serverVersionNo = Util.ReadStringFromFile("ServerVersionNum", MenuActivity.this);
                        if(null == serverVersionNo || "".equals(serverVersionNo))
                        {
                            isShowNewVerDialog = false;
                        }
                        else
                        {
                            if ( null != phoneVer && !"".equals(phoneVer) )
                            {
                                if (Util.versionCompare(phoneVer, serverVersionNo).equals("N"))
                                {
                                    isShowNewVerDialog = true;
                                }
                                else
                                {
                                    isShowNewVerDialog = false;
                                }
                            }
                            else
                            {
                                isShowNewVerDialog = false;
                            }
                        }
                    }

                    // The dialog cannot be cancelled, and its only button finishes this activity,
                    // so the menu cannot be used once the dialog appears.
                    if( isShowNewVerDialog )
                    {
                        new AlertDialog.Builder(MenuActivity.this).setCancelable(false).setTitle(getResources().getString(R.string.Alert_Title_Msg))
                                .setMessage(getResources().getString(R.string.VersionCheckMsg)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                MenuActivity.this.finish();

                            }
                        }).show();
                    }

                }
                catch (Exception e)
                {
                    Log.d("TAG", "V Show err");
                }

            }

        }

    };

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws. That is why the
        // fullscreen setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 取消標題
        setContentView(R.layout.activity_menu);

        // All view lookups must finish before setListener runs, because it dereferences each
        // button.
        tv_location             = (FontFitTextView) findViewById(R.id.tv_location);

        iBtn_Live              = (ImageButton) findViewById(R.id.ibtn_live);
        iBtn_PlayBack            = (ImageButton) findViewById(R.id.ibtn_playback);
        iBtn_Download        = (ImageButton) findViewById(R.id.ibtn_download);
        iBtn_SaveRecords     = (ImageButton) findViewById(R.id.ibtn_saverecords);
        iBtn_AD              = (ImageButton) findViewById(R.id.ibtn_ad);
        ibtn_about              = (ImageButton) findViewById(R.id.ibtn_about);
        iBtn_Setting   = (ImageButton) findViewById(R.id.ibtn_setting);

        try
        {
            // 6.0以上 需動態取權限
            if (Build.VERSION.SDK_INT >= 23)
            {
                int show_location_permission = ContextCompat.checkSelfPermission(MenuActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int show_location_permission2 = ContextCompat.checkSelfPermission(MenuActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Both fine and coarse location must already be granted to start the lookup.
                // Otherwise both are requested with code 101, which onRequestPermissionsResult
                // matches.
                if (show_location_permission == PackageManager.PERMISSION_GRANTED && show_location_permission2 == PackageManager.PERMISSION_GRANTED)
                {
                    // 已授權
                    setCurrentLocalityThread();
                }
                else
                {
                    // 需要請求user授權
                    ActivityCompat.requestPermissions(MenuActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 101);
                }
            }
            else
            {
                // Below API 23, permissions are granted at install time, so the lookup starts
                // directly.
                setCurrentLocalityThread();
            }
        }
        catch (Exception e)
        {
            Log.d("TAG", "11");
        }

        setListener();

        isCreate = false;//設為未create

        Util.getLocalHostIp_BT(1);	//3G/WIFI IP
    }

    // 為每個Button設置監聽器
    private void setListener()
    {
        iBtn_Live.setOnClickListener(iBtn_LiveOnClickListener);
        iBtn_PlayBack.setOnClickListener(iBtn_PlayBackOnClickListener);
        iBtn_Download.setOnClickListener(iBtn_DownloadOnClickListener);
        iBtn_SaveRecords.setOnClickListener(iBtn_SaveRecordsOnClickListener);
        iBtn_AD.setOnClickListener(iBtn_ADOnClickListener);
        ibtn_about.setOnClickListener(iBtn_AboutOnClickListener);
        iBtn_Setting.setOnClickListener(iBtn_SettingOnClickListener);

        // Touch and click listeners are both set on these buttons. The touch listeners return
        // false, so the clicks still arrive. The AD button gets only a click listener, and About
        // has its own image-swapping touch listener.
        iBtn_Live.setOnTouchListener(iBtnTouchListenerfocolor);
        iBtn_PlayBack.setOnTouchListener(iBtnTouchListenerfocolor);
        iBtn_Download.setOnTouchListener(iBtnTouchListenerfocolor);
        iBtn_SaveRecords.setOnTouchListener(iBtnTouchListenerfocolor);

        ibtn_about.setOnTouchListener(iBtnAboutTouchListenerfocolor);

        iBtn_Setting.setOnTouchListener(iBtnTouchListenerfocolor);

    }

    // 進入各功能頁面
    private void goToActivity(int type)
    {
        // 要轉向的Activity
        Intent intent = new Intent();
        // Example: the PlayBack button passes type 2, so Table_Flow starts with tab_type=2.
        // finish() then removes this menu from the back stack, so pressing back in Table_Flow does
        // not return here.
        intent.setClass(this, Table_Flow.class);

        // 頁面種類
        Bundle bundle = new Bundle();
        bundle.putInt("tab_type", type );
        intent.putExtras(bundle);

        // 傳遞給Table_Flow，最後關掉此頁
        startActivity(intent);
        finish();
    }

    private void setCurrentLocalityThread()
    {
        // The lookup runs off the main thread. A message is posted whether it succeeded or not, so
        // the label is always refreshed, and cleared on failure.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    GetLocation location = new GetLocation(getApplicationContext());
                    CurrentLocality = location.getCurrentLocality();
                }
                catch (Exception e)
                {
                    CurrentLocality = "";
                }
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }

        }).start();

    }

    @Override
    protected void onStart() {
        // onStart runs each time the screen becomes visible again, so the version check and the
        // service start repeat on every return to the menu.
        super.onStart();

        //版本更新檢查資訊
        Util.versionCheckToServer(this, Msg01Handler);
        // 開啟裝置 GPS 服務
        reStartService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            // 允許權限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (requestCode == 101)
                {
                    setCurrentLocalityThread();
                }
            }
            else
            {
                // 權限被用戶禁止了
                if (requestCode == 101)
                {
                    Toast.makeText(MenuActivity.this, getResources().getString(R.string.permission_LOCATION), Toast.LENGTH_LONG).show();
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * The first branch fires on API 23–28 when coarse location is granted, and on 29+ only if
     * background location is granted as well. The second branch fires on every API 29+ device, so
     * there startGPStoDevice can run twice. Each call re-checks isServiceRunning. Below API 23,
     * neither branch starts the service.
     */
    void reStartService(){
        // 有定位權限時開啟裝置 GPS
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT < 29 || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            startGPStoDevice();
        }
        // api 29 以上不檢查權限直接開啟
        if ( Build.VERSION.SDK_INT >= 29 ) {
            startGPStoDevice();
        }
    }

    private boolean startGPStoDevice(){
        try {
            // The service starts only if the GPS switch reads "Y", the service is not already
            // running and the API level is at least 24. API 26+ must use startForegroundService;
            // the plain startService path is reached only on API 24–25.
            boolean phoneGPSSwitch = Util.getPhoneGPSSwitch(this).equals("Y");//裝置 GPS 功能開關
            if ( phoneGPSSwitch && !Util.isServiceRunning(streamTransferService.class, MenuActivity.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                Intent GPSintent = new Intent(MenuActivity.this, streamTransferService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(GPSintent);
                } else {
                    getApplicationContext().startService(GPSintent);
                }
                Log.i("TAG", "WelcomeActivity onReceive startService");
            }else {
                Log.i("TAG", "WelcomeActivity onReceive Service no running");
            }
        }catch (Exception e){
            // Returns false only on an exception; a skipped start still returns true.
            // reStartService ignores the result.
            return false;
        }
        return true;
    }


}

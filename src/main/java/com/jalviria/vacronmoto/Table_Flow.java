/*
 * Hosts five child activities in a TabHost and switches between them with custom image buttons,
 * forwarding record and screen-rotation events to the child that is showing. A timer task checks
 * the connected device over the network every three seconds and updates the Wi-Fi icon, the static
 * DEVICE_* and FWVersion fields, and the Live or Setting child. A Wi-Fi button starts a background
 * thread that turns off the hotspot, turns on Wi-Fi, scans, and lists networks, then joins the one
 * the user picks. Background threads report to the main thread through Msg02Handler message codes
 * (6 progress, 37 error, 50 list) or runOnUiThread. Tabs must be added before any tab is selected,
 * and the receiver is registered only while a connection attempt is pending.
 */
package com.jalviria.vacronmoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviria.service.streamTransferService;
import com.jalviria.vacronmoto.util.NetworkConnectChangedReceiver;
import com.jalviria.vacronmoto.util.SettingDateThread;
import com.jalviria.vacronmoto.util.Util;
import com.jalviria.wifihotspotutils.WifiApManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 功用:Table 主活動，click後各tab，tabhost顯示透過getLocalActivityManager()載入其他活動。<br>
 *       NOTE:
 *       1.Playback有其特殊外框，請參考PlayBackActvity及PlayBackVideoActivity
 */
public class Table_Flow extends TabActivity
{
	//Activity 參考,因為上層主bar需要呼叫to activity下層的動作
	static TabActivity table_Flow;
	//ImageButton 參考
	static ImageButton btn_Record;
	private ImageButton btn_Live, btn_PB, btn_Setting, btn_Download, btn_SaveList;
	private ImageButton ibtn_about;
	private ImageButton ibtn_wifi;
	/**
	 * Static, so other classes can reach the tab button bar and title bar without a reference to
	 * this activity.
	 */
	static LinearLayout ll_tabbtn,ll_title;
	
	/**
	 * Shared with other activities and rewritten by each CheckWiFiTask run: an empty value, or one
	 * that fails Util.testConnect, is replaced by Util.getIP before the device is queried.
	 */
	public static String DEVICE_IP = "";  //設備IP 
	/**
	 * Filled from the device info map keys "model", "cam" and "mdvr_id"; a missing key stores
	 * null.
	 */
	static String DEVICE_TYPE = "";
	static String DEVICE_CAM = "";
	static String DEVICE_ID = "";	
	
	TabHost thost;
	
	/**
	 * Created in onResume with a 3000 ms period. It is cancelled and replaced on every resume and
	 * cancelled in onDestroy, so only one polling timer runs at a time.
	 */
	private Timer m_checkWiFiTimer = null;						//檢查wifi timer
	CheckWiFiTask checkWiFiTask;								//檢查wifi task
	/**
	 * Turns true once a poll finds the device and false when both lookups come back empty. It
	 * picks the icon pair in the Wi-Fi touch listener, and it limits live.rePlay to the change
	 * from unlinked to linked.
	 */
	private boolean bIsLinkWiFi = false; 						//avc wifi link flag
	private WifiManager wiFiManager = null;						//手機wifi Manger
	
	/**
	 * These four arrays run in parallel and share one length and index: the scan thread fills them
	 * before sending message 50, and the list dialog uses its clicked index on all four.
	 * WiFiisLinked holds "Y" or "N", and WiFiisLinkedID holds -1 when no saved configuration
	 * matches.
	 */
	private String WiFiScanRes[] = null;						//wifi ssid list
	private String WiFiScanResBSSID[] = null;					//wifi bssid list
	private String WiFiisLinked[] = null;						//已設定過的wifi Y/N list
	private int    WiFiisLinkedID[] = null;						//已設定wifi networkId list
	

	//Other 
	private ProgressDialog progdialog = null;					//progress dialog
	private PowerManager.WakeLock mWakeLock = null;				//wakeLock
	private PowerManager mPowerManager = null;					//powerManager
	private WifiApManager  wifiApManager = null;				//hot 
	/**
	 * Cleared in onResume; the handlers check it before showing a dialog.
	 */
	private boolean isUIStop = false;							//uistop
	private AlertDialog.Builder builder = null;					//wifi list dialog builder
	private String WiFiAPConnectMAC = "";					    //mac
	/**
	 * Holds the SSID picked in the list. Message 2 compares the connected SSID with it, and the
	 * password-retry dialog uses it as its title.
	 */
	private String linkSSID = "";								//linkwifiSSID
	/**
	 * Guards each unregisterReceiver call, because unregistering a receiver that is not registered
	 * throws IllegalArgumentException; every unregister path resets it.
	 */
	private boolean isRegisterReceiver = false;					//registerbcr flag
	private NetworkConnectChangedReceiver networkConnectChangedReceiver;
	
	/**
	 * Static, so the selected tab type outlives a recreated activity; it is read from the launch
	 * extras only while MenuActivity.isCreate is false.
	 */
	private static int tabType = -1;
	static boolean isRecord = false;
	/**
	 * Set to true by every tab click except Save List.
	 */
	static boolean isShowPermissions_SaveTap = true;
	/**
	 * These per-tab flags record which tab was showing when the Wi-Fi button had to ask for
	 * location permission.
	 */
	static boolean isPermissions_LIVE_TAP=false;

	//PB tab 位置權限詢問
	static boolean isPermissions_PB_TAP=false;

	static boolean isPermissions_SETTING_TAP=false;
	static boolean isPermissions_SAVELIST_TAP=false;

	/**
	 * Holds the fourth space-separated token of the device info string and is cleared when the
	 * device is lost.
	 */
	public static String 	 FWVersion = "";

	/**
	 * Activity OnCreate Event
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tabhost);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The static reference is only stored on API 23 and above.
			table_Flow = this;
		}

		//initial UI
		ibtn_wifi = (ImageButton) findViewById(R.id.ibtn_wifi);
		ll_tabbtn = (LinearLayout)findViewById(R.id.ll_tabbtn);

		ll_title=(LinearLayout) findViewById(R.id.ll_title);
		btn_Live = (ImageButton) findViewById(R.id.ibtn_live);
		btn_SaveList = (ImageButton) findViewById(R.id.ibtn_savelist);
		btn_PB = (ImageButton) findViewById(R.id.ibtn_playback);
		btn_Record = (ImageButton) findViewById(R.id.ibtn_record);
		btn_Download = (ImageButton) findViewById(R.id.ibtn_download);
		
		ibtn_about = (ImageButton) findViewById(R.id.ibtn_about);
		btn_Setting = (ImageButton) findViewById(R.id.ibtn_setting);
		
		// Get an instance of TabActivity 
		thost = getTabHost();
		//tabhost 默認初始為直立
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The extras carry the starting tab only on the first creation. Later creations keep the
		// static tabType.
		if(!MenuActivity.isCreate){
			tabType = getIntent().getExtras().getInt("tab_type");
			MenuActivity.isCreate = true;
		}
		// UI init Getsystem sevrv
		wiFiManager = (WifiManager)this.getSystemService(WIFI_SERVICE);
		wifiApManager = new WifiApManager(this);
		mPowerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		mWakeLock =  this.mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");
		// Sets tags and listeners first, because the touch listener compares each button's Integer
		// tag with tabType.
		setListener();

		// Add tab(增加標籤)
		setAddTab();
		// Runs after setAddTab, because changActivity selects a tab by index and that index must
		// already exist.
		setTabBtnStatus(tabType);
		changActivity(tabType);
		//以Default gateway位址啟動設定日期執行緒
		new SettingDateThread(Util.getDefaultGateway(this)).start();

		// The receiver gets Msg02Handler so it can post connection results here; it is registered
		// only after the user picks a network.
		networkConnectChangedReceiver = new NetworkConnectChangedReceiver(Msg02Handler,this);
		

	}
	
	/**
	 * Swaps the Wi-Fi icon between pressed and released images, choosing the linked or unlinked
	 * pair from bIsLinkWiFi. It returns false so the click listener still fires.
	 */
	private View.OnTouchListener iBtnWiFiTouchListenerfocolor = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if(bIsLinkWiFi){
					ibtn_wifi.setImageResource(R.drawable.link_wifi_dow);
				}else{
					ibtn_wifi.setImageResource(R.drawable.no_wifi_dow);
				}
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				if(bIsLinkWiFi){
					ibtn_wifi.setImageResource(R.drawable.link_wifi);
				}else{
					ibtn_wifi.setImageResource(R.drawable.no_wifi);
				}
			}
			return false;
		}
	};
	
	/**
	 * On API 23 and above without fine location, it sets the current tab's permission flag and
	 * requests both location permissions with code 101. Otherwise it calls showWifi.
	 */
	private View.OnClickListener iBtn_WiFiOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				//切換WIFI權限詢問
				// 檢查權限設定->授予訪問位置授權
				// Request the permission
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(Table_Flow.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						switch (tabType) {
							case MenuActivity.TYPE_LIVE:
								isPermissions_LIVE_TAP = true;
								break;
							case MenuActivity.TYPE_PLAYBACK:
								isPermissions_PB_TAP = true;
								break;
							case MenuActivity.TYPE_SAVELIST:
								isPermissions_SAVELIST_TAP = true;
								break;
							case MenuActivity.TYPE_SETTING:
								isPermissions_SETTING_TAP = true;
								break;
						}
						try {
							ActivityCompat.requestPermissions(Table_Flow.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
						} catch (Exception e1) {

						}
					} else {
						showWifi();
					}
				} else {
					showWifi();
				}
			}
			catch (Exception e1){

					}


		}


	};
	
	private View.OnClickListener iBtn_AboutOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Util.showAboutDialog(Table_Flow.this);
		}
	};

	private View.OnClickListener iBtn_LiveOnClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v) 
		{
			isShowPermissions_SaveTap =true;

			// Tapping the tab that is already selected does nothing, so its child activity is not
			// switched again.
			if (tabType != MenuActivity.TYPE_LIVE) {
				tabType = MenuActivity.TYPE_LIVE;
				setTabBtnStatus(tabType);
				changActivity(tabType);
			}

		}
	};

	private View.OnClickListener iBtn_PlayBackOnClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			isShowPermissions_SaveTap =true;
			if (tabType != MenuActivity.TYPE_PLAYBACK) {
				tabType = MenuActivity.TYPE_PLAYBACK;
				setTabBtnStatus(tabType);
				changActivity(tabType);
			}
		}
	};

	private View.OnClickListener iBtn_DownloadOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			isShowPermissions_SaveTap =true;

			if (tabType != MenuActivity.TYPE_DOWNLOAD) {
				tabType = MenuActivity.TYPE_DOWNLOAD;
				setTabBtnStatus(tabType);
				changActivity(tabType);
			}
		}
	};

	private View.OnClickListener iBtn_SaveRecordsOnClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v) {
			if (tabType != MenuActivity.TYPE_SAVELIST) {
				tabType = MenuActivity.TYPE_SAVELIST;
				setTabBtnStatus(tabType);
				changActivity(tabType);
			}
		}
	};

	private View.OnClickListener iBtn_recordsOnClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v) 
		{
			// Only Live and Playback react. On any other tab, the record button does nothing.
			switch (tabType) 
			{
				case MenuActivity.TYPE_LIVE: 
					// In Live, the flag and icon flip first and then the child under tab id "Live"
					// starts or stops recording.
					if(isRecord){
						isRecord = false;
						btn_Record.setImageResource(R.drawable.btn_record);
						((LiveActivity)getLocalActivityManager().getActivity("Live")).stopRecord();
					}else{
						isRecord = true;
						btn_Record.setImageResource(R.drawable.btn_record_recording);
						((LiveActivity)getLocalActivityManager().getActivity("Live")).startRecord();
					}
					break;
				case MenuActivity.TYPE_PLAYBACK: 
			    	PlayBackVideoActivity m;
					// In Playback, recording works only when the playback child's selected sub-tab
					// is VIDEO_TYPE. The video activity is looked up in PlayBackActivity.group
					// under "Module2". Stopping clears the flag only if that activity exists.
					// Starting sets the recording icon only if isPlay_Video() is true after
					// startRecord, so with nothing playing the icon stays idle.
					if(isRecord){
						if(((PlayBackActivity)getLocalActivityManager().getActivity("Playback")).getSelectTab() != PlayBackActivity.VIDEO_TYPE )
							return;
						try{
							m=(PlayBackVideoActivity)PlayBackActivity.group
								.getLocalActivityManager().getActivity("Module2");
							if(m!=null){
								m.stopRecord();
								isRecord = false;
								btn_Record.setImageResource(R.drawable.btn_record);
							}
						}
						catch(Exception e){}
					}else{
						if(((PlayBackActivity)getLocalActivityManager().getActivity("Playback")).getSelectTab() != PlayBackActivity.VIDEO_TYPE )
							return;
						try{
							m=(PlayBackVideoActivity)PlayBackActivity.group
								.getLocalActivityManager().getActivity("Module2");
							if(m!=null){
								m.startRecord();
								if(m.isPlay_Video()){
									isRecord = true;
									btn_Record.setImageResource(R.drawable.btn_record_recording);
								}
							}
						}
						catch(Exception e){}
					}
					break;
			}
		}
	};
	
	private View.OnClickListener iBtn_SettingOnClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			isShowPermissions_SaveTap =true;
			if (tabType != MenuActivity.TYPE_SETTING) {
				tabType = MenuActivity.TYPE_SETTING;
				setTabBtnStatus(tabType);
				changActivity(tabType);					
			}
		}
	};
	

	private View.OnTouchListener iBtnTouchListenerfocolor = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Pressed and released backgrounds apply only to buttons whose tag differs from
			// tabType, so the selected tab keeps its down background. The record button's tag is
			// TYPE_RECODE, which never matches a tab, so it always gets the feedback.
			if ((Integer)v.getTag() != tabType) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.live_btn_bg_dow);
					Log.i("log", "action_down");	
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("log", "action_up");
					v.setBackgroundResource(R.drawable.live_btn_bg_up);
				}
			}
			return false;
		}
	};
	
	/**
	 * The about button swaps its image rather than its background.
	 */
	private View.OnTouchListener iBtnAboutTouchListenerfocolor = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{	
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibtn_about.setImageResource(R.drawable.about_down);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				ibtn_about.setImageResource(R.drawable.about_up);
			}
			return false;
		}
	};
	
	/**
	 * Timer 搜尋目前所連接的camer是否存在
	 */
	class CheckWiFiTask extends TimerTask 
	{
		/**
		 * Each run replaces this with the latest device info map; the UI runnable reads it after
		 * the network calls finish.
		 */
		HashMap<String, String> deviceInfoMap = new HashMap<String, String>();
		String deviceInfo = "";
		/**
		 * True for the one-shot task scheduled after the user joins a network: it marks the device
		 * linked without calling live.rePlay.
		 */
		boolean isRePlay = false;
		public CheckWiFiTask(boolean isrePlay)
		{
			this.isRePlay = isrePlay;
		}
		
		@Override
		public void run() 
		{
			// Re-derives the IP when none is known or the known one fails Util.testConnect, then
			// queries that address.
			if(DEVICE_IP == null || DEVICE_IP.equals("") || !Util.testConnect(DEVICE_IP) )
				DEVICE_IP = Util.getIP(Table_Flow.this);
			try
			{
				// The firmware lookup has its own try, so if it fails the info map is still used
				// to decide the link state.
				deviceInfoMap = Util.GetInfo_Ary(DEVICE_IP);
				try{
					deviceInfo = Util.getDeviceInfo(DEVICE_IP);
					String[] get = deviceInfo.split(" ");
					// With a reply "a b c d e", split gives five tokens and FWVersion becomes "d".
					// With exactly four tokens, FWVersion keeps its previous value.
					if(get.length > 4)
						FWVersion = get[3];
				}catch (Exception e){

				}

				// Timer tasks run on a background thread, so view and child-activity updates are
				// posted to the main thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						try 
						{
							// The first else binds to the inner if and the second to the outer
							// one. The device counts as lost only when the map has at most one
							// entry and the device info is empty. For example, a one-entry map
							// with a non-empty device string still counts as linked, and so does
							// any map with two or more entries.
							if (deviceInfoMap == null || deviceInfoMap.size() <= 1 )
								if(deviceInfo == null || deviceInfo.equals("")){
									bIsLinkWiFi = false; 
									ibtn_wifi.setImageResource(R.drawable.no_wifi);
									switch (tabType) 
									{
									case MenuActivity.TYPE_LIVE:
										LiveActivity live = ((LiveActivity)getLocalActivityManager().getActivity("Live"));
										break;
									}	
									FWVersion = "";
									
								} else {
									try{
										DEVICE_CAM = deviceInfoMap.get("cam");
										DEVICE_TYPE = deviceInfoMap.get("model");
										DEVICE_ID = deviceInfoMap.get("mdvr_id");
									} catch (Exception e){

									}

									ibtn_wifi.setImageResource(R.drawable.link_wifi);
									switch (tabType) 
									{
									// Passes the IP to Live. On a periodic run, rePlay is called
									// only when bIsLinkWiFi was false, so playback restarts once
									// per reconnection and not every three seconds.
									case MenuActivity.TYPE_LIVE:
										LiveActivity live = ((LiveActivity)getLocalActivityManager().getActivity("Live"));
										live.setDeviceIP(DEVICE_IP);
										if(isRePlay){
											bIsLinkWiFi = true;
										}else{
											if(!bIsLinkWiFi)
												live.rePlay(DEVICE_IP);
											bIsLinkWiFi = true;	
										}
										break;
							
									// The IP is sent to Setting only when it differs from the one
									// the child already holds.
									case MenuActivity.TYPE_SETTING:
										bIsLinkWiFi = true; 
										SettingActivity se = ((SettingActivity) getLocalActivityManager().getActivity("Setting"));
										if(!DEVICE_IP.equals(se.getDeviceIP()))
											se.setIP(DEVICE_IP);
										break;
							
									default:
										bIsLinkWiFi = true; 
										break;
									}
								}
							else 
							{	
								try{
									DEVICE_CAM = deviceInfoMap.get("cam");
									DEVICE_TYPE = deviceInfoMap.get("model");
									DEVICE_ID = deviceInfoMap.get("mdvr_id");
								} catch (Exception e){

								}

								ibtn_wifi.setImageResource(R.drawable.link_wifi);
								switch (tabType) 
								{
								case MenuActivity.TYPE_LIVE:
									LiveActivity live = ((LiveActivity)getLocalActivityManager().getActivity("Live")); 
									live.setDeviceIP(DEVICE_IP);
									if(isRePlay){
										bIsLinkWiFi = true;
									}else{
										if(!bIsLinkWiFi)
											live.rePlay(DEVICE_IP);
										bIsLinkWiFi = true;	
									}
									break;
						
								case MenuActivity.TYPE_SETTING:
									bIsLinkWiFi = true; 
									SettingActivity se = ((SettingActivity) getLocalActivityManager().getActivity("Setting"));
									if(!DEVICE_IP.equals(se.getDeviceIP()))
										se.setIP(DEVICE_IP);
									break;
						
								default:
									bIsLinkWiFi = true; 
									break;
								}
							}
						} 
						catch(Exception e) 
						{
							Log.d("TAG", "checkWiFiTask err");
						}
					}
				});	
			}
			catch(Exception e)	
			{
				Log.d("TAG", "checkWiFiTask err");
			}
		}
	}
	
	/**
	 * Receives the result of Util.versionCheckToServer, which onStart starts, as what 1 with an
	 * Object array in obj.
	 */
	private Handler Msg01Handler = new Handler() 
	{	
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			switch(msg.what)
			{
				case 1:
					String AppVersionNum = "";
					try 
					{
						// If the package lookup fails, the version stays empty and no update
						// dialog is shown on the comparison paths.
						AppVersionNum = Table_Flow.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;	//version
					} 
					catch (Exception e) 
					{	
						e.printStackTrace();
					}
					//判斷是否必要更新,版本比較
					try
					{
						// With seven fields: obj[0] equal to "N" always shows the dialog.
						// Otherwise obj[2] equal to "N" compares the app version with the saved
						// "ServerVersionNum" and shows the dialog when versionCompare returns "N".
						// Any other obj[2] shows nothing. Any other shape of obj skips the field
						// checks and only does the comparison. An empty app version or saved
						// version shows nothing.
						Object[] obj = (Object[])msg.obj;
						boolean isShowVersion = false;
	
						//解析ENABLE
						if(obj != null && obj.length == 7)
						{
							if(((String)obj[0]).equals("N"))
							{
								isShowVersion = true;
							}
							else 
							{
								//解析ForcibleUpdate
								if(((String)obj[2]).equals("N"))
								{
									if(AppVersionNum != null && !AppVersionNum.equals(""))
									{
										//版本比對
										String saveVersionNum =  Util.ReadStringFromFile("ServerVersionNum", Table_Flow.this);
										if(saveVersionNum != null &&  !saveVersionNum.equals(""))
										{
											if(Util.versionCompare(AppVersionNum, saveVersionNum).equals("N"))
												isShowVersion = true;	//版本必須更新
											else 
												isShowVersion = false;
										}
										else 
										{
											isShowVersion = false;
										}
									}
									else 
									{
										isShowVersion = false;
									}
									
								}
								else 
								{
									isShowVersion = false;
								}
							}  
						}
						else 
						{
							String saveVersionNum = Util.ReadStringFromFile("ServerVersionNum", Table_Flow.this);
							if(saveVersionNum != null && !saveVersionNum.equals(""))
							{
								if(AppVersionNum != null && !AppVersionNum.equals(""))
								{
									if(Util.versionCompare(AppVersionNum, saveVersionNum).equals("N"))
										isShowVersion = true;	//版本必須更新
									else 
										isShowVersion = false;
								}
								else 
								{
									isShowVersion = false;
								}
							}
							else 
							{
								isShowVersion = false;
							}
						}
						
						//show version dialog
						if(isShowVersion)
						{
							// The dialog cannot be cancelled, and its only button finishes this
							// activity.
							new AlertDialog.Builder(Table_Flow.this)
			                .setCancelable(false)
			                .setTitle(Table_Flow.this.getResources().getString(R.string.Alert_Title_Msg))
			                .setMessage(Table_Flow.this.getResources().getString(R.string.VersionCheckMsg))
			                .setPositiveButton(Table_Flow.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
			                {
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) 
			                    {
			                        Table_Flow.this.finish();	//APK版本舊自動關閉
			                    }
			                })
			                .show();
						}
					}
					catch(Exception e)
					{
						Log.d("TAG", "V2 Show err");
					}

					break;
			}
		}
	};
	
	/**
	 * Handles main-thread UI for background work: 1 asks for the password again, 2 confirms a
	 * connection, 3 shows Wi-Fi off, 6 shows or updates the progress spinner, 37 shows an error
	 * alert, and 50 shows the scanned network list.
	 */
	private Handler Msg02Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{	
				// Dismisses the spinner and reopens the password dialog for linkSSID with the
				// retry message, unless the UI is stopped.
				case 1: //重新輸入wifi密碼
					if(progdialog != null)
					{
						progdialog.dismiss();
						progdialog = null;
					}
					if(isUIStop == false)
					{
						try
						{
							showSetWiFiPWD(linkSSID, getResources().getString(R.string.wifi_re_set_ssid_pwd));
						}
						catch(Exception e)
						{
							
						}
						
					}
					break;
				case 2: //ssid 連接成功
					try
					{
						
						String ssid = (String)msg.obj;
						// Acts only when the connected SSID equals the one the user picked. After
						// 1500 ms, a one-shot CheckWiFiTask(true) refreshes the icon and device
						// fields. The receiver is then unregistered, so later network changes are
						// ignored until the next pick.
						if(ssid.equals(linkSSID)){
							new Timer("m_checkWiFiTimer2").schedule(new CheckWiFiTask(true), 1500);
							
							if(progdialog != null)
							{
								progdialog.dismiss();
								progdialog = null;
							}
							
							Toast.makeText(Table_Flow.this.getApplicationContext(), 
									Table_Flow.this.getResources().getString(R.string.Msg18) 
									+ linkSSID, Toast.LENGTH_LONG).show();
							
							if(isRegisterReceiver)
							{
								Table_Flow.this.unregisterReceiver(networkConnectChangedReceiver);
								isRegisterReceiver = false;
							}
						}
						
					} 
					catch(Exception e)
					{
						
					}
					
					break;
				case 3:	//wifi close
					
					try
					{
						// Shows the unlinked icon; bIsLinkWiFi is left for the next poll to
						// update.
						ibtn_wifi.setImageResource(R.drawable.no_wifi);
						switch (tabType) 
						{
						case MenuActivity.TYPE_LIVE:
							LiveActivity live = ((LiveActivity)getLocalActivityManager().getActivity("Live")); 
							break;
						}
					}
					catch(Exception e)
					{
						
					}
					break;
	
					
				case 6:
					
					try
					{
						// A stopped UI drops progress updates completely.
						if(isUIStop == true)
							return;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						return;
					}
					
					try
					{
						// If a spinner is already showing, only its text changes, and an empty or
						// null string leaves the old text. Otherwise a new spinner is created that
						// a touch outside cannot dismiss.
						if(progdialog != null && progdialog.isShowing())
						{
							String str = (String)msg.obj;
							if(str != null && !str.equals(""))
								progdialog.setMessage(str);
						}
						else 
						{
							progdialog = new ProgressDialog(Table_Flow.this);
							progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progdialog.setMessage((String)msg.obj);
							progdialog.setCanceledOnTouchOutside(false);
							progdialog.show();
						}
					}
					catch(Exception e)
					{
						
					}
					
					break;
					
				case 37:
					// Dismisses any spinner first, so the error alert replaces the progress shown
					// by the scan thread.
					if(progdialog != null)
					{
						progdialog.dismiss();
						progdialog = null;
					}
					if(isUIStop == false)
					{
						String sErrMsg = (String)msg.obj;
						new AlertDialog.Builder(Table_Flow.this)
		                .setCancelable(false)
		                .setTitle(Table_Flow.this.getResources().getString(R.string.PlayBackAlarmMsgTitleMsg))
		                .setMessage(sErrMsg)
		                .setPositiveButton(Table_Flow.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
		                {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {	
		                    	dialog.dismiss();
		                    }
		                })
		                .show();
					}
					break;
					
				case 50: //vShowWiFiList
					try
					{
						if(progdialog != null)
						{
							progdialog.dismiss();
							progdialog = null;
						}
						
						if(isUIStop == false)
		    			{
							// Lists WiFiScanRes. A tap uses its index on all four parallel arrays.
							builder = new AlertDialog.Builder(Table_Flow.this);
							builder.setTitle(Table_Flow.this.getResources().getString(R.string.wifi_List));
							
		        	        builder.setItems(WiFiScanRes, new DialogInterface.OnClickListener()
		        	        {
		        	            @Override
		        	            public void onClick(DialogInterface dialog, int which)
		        	            {
		        	            	
									try
									{
										// Unregisters before registering again, so repeated picks
										// never register the receiver twice.
										if(isRegisterReceiver)
										{
											Table_Flow.this.unregisterReceiver(networkConnectChangedReceiver);
											isRegisterReceiver = false;
										}
									}
									catch(Exception e)
									{
										
									}
									
									try
									{
										// Listens for Wi-Fi state, network state, connectivity and
										// supplicant state changes, which the receiver turns into
										// handler messages.
										IntentFilter intentFilter = new IntentFilter();
										intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
										intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
										intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
										intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
										Table_Flow.this.registerReceiver(networkConnectChangedReceiver, intentFilter);
										isRegisterReceiver = true;
									}
									catch(Exception e)
									{
										
									}
									
	        	                	dialog.dismiss();
	        	            		String pSSID = WiFiScanRes[which];
	        	                	String pBssid = WiFiScanResBSSID[which];
	        	                	String pIsLink = WiFiisLinked[which];
	        	                	int    pLinkID = WiFiisLinkedID[which];
	        	                	
	        	                	linkSSID = pSSID;
	        	                	
	        	                	// A saved network ("Y") is enabled by its networkId behind a
	        	                	// spinner whose cancel unregisters the receiver. An unsaved
	        	                	// one ("N") opens the password dialog instead.
	        	                	if(pIsLink.equals("Y"))
	        	                	{
	        	                		progdialog = new ProgressDialog(Table_Flow.this);
	        	            			progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	            			progdialog.setMessage(Table_Flow.this.getResources().getString(R.string.Msg03));
	        	            			progdialog.setCanceledOnTouchOutside(false);
	        	            			progdialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
	        	            			{	
	        	            				@Override
	        	            				public void onCancel(DialogInterface dialog)
	        	            				{
	        	            					try
	        	            					{
	        	            						if(isRegisterReceiver)
	        	            						{
	        	            							Table_Flow.this.unregisterReceiver(networkConnectChangedReceiver);
	        	            							isRegisterReceiver = false;
	        	            						}
	        	            					}
	        	            					catch(Exception e)
	        	            					{
	        	            						
	        	            					}
	        	        					}
	        	        				});
	        	            			progdialog.show();
	        	            			wiFiManager.enableNetwork(pLinkID, true);
	        	                	}
	        	                	else 
	        	                	{
	        	                		showSetWiFiPWD(pSSID, getResources().getString(R.string.wifi_set_ssid_pwd));
	        	                	}
		        	            }
		        	        });
		        	        
		        	        builder.create();
		        	        builder.show();
		    			}
		    		}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
			}
		}
	};
	
	@Override
	protected void onResume() 
	{
		super.onResume();	
		// Starts the SD-card check on its own thread each time the activity resumes.
		isShowSDFormat(this);
		
		initOrientationListener();
		isUIStop = false;
		
		// Cancels the old timer and task before replacing them, so only one polling timer runs
		// after repeated resumes.
		if(m_checkWiFiTimer != null)
		{
			m_checkWiFiTimer.cancel();
			m_checkWiFiTimer = null;
		}
		
		if(checkWiFiTask != null)
		{
			checkWiFiTask.cancel();
			checkWiFiTask = null;
		}
		
		m_checkWiFiTimer = new Timer("m_checkWiFiTimer");
		checkWiFiTask = new CheckWiFiTask(false);
		// The first check runs at once (delay 0), then every 3000 ms.
		m_checkWiFiTimer.schedule(checkWiFiTask, 0, 3000);
	}



	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try 
		{
			// The orientation listener is disabled here, because only its replacement in the next
			// initOrientationListener call would switch it off otherwise.
			if(mOrientationEventListener != null)
			{
				mOrientationEventListener.disable();
			}
			if(m_checkWiFiTimer != null)
			{
				m_checkWiFiTimer.cancel();
				m_checkWiFiTimer = null;
			}
			
			if(checkWiFiTask != null)
			{
				checkWiFiTask.cancel();
				checkWiFiTask = null;
			}
		} 
		catch (Exception e) 
		{
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Dismissing the spinner here keeps its window from outliving the visible activity; the
		// receiver is also unregistered so no connection events arrive while stopped.
		if(progdialog != null)
		{
			progdialog.dismiss();
			progdialog = null;
		}
		
		try
		{
			if(isRegisterReceiver)
			{
				Table_Flow.this.unregisterReceiver(networkConnectChangedReceiver);
				isRegisterReceiver = false;
			}
		}
		catch(Exception e)
		{
			
		}
	}



	/**
	 * Initial Orientation Listener
	 */
	OrientationEventListener mOrientationEventListener;
	/**
	 * Tracks the last orientation this listener acted on, so each crossing of a threshold requests
	 * an orientation only once.
	 */
	private boolean isPort = true;
	private boolean isLandscapeMode = true;
	private void initOrientationListener() 
	{
		// Each resume makes a new listener; the one before it is switched off first.
		if(mOrientationEventListener != null)
		{
			mOrientationEventListener.disable();
		}
		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) 
		{
			@Override
			public void onOrientationChanged(int orientation) 
			{
				try
				{
					// Angles below 40 or above 335 count as portrait. Angles from 61 to 119 and
					// from 246 to 294 count as landscape. Angles in between change nothing, which
					// keeps the screen from flipping near the edges. Because && binds tighter than
					// ||, the unknown check applies only to the second range, but
					// ORIENTATION_UNKNOWN is -1 and falls in neither landscape range.
					if ((orientation < 40 || orientation > 335) && orientation != ORIENTATION_UNKNOWN) 
					{
						if (!isPort) 
						{
						isLandscapeMode = false;
							isPort = true;
							oriChanged = true;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							Log.d("MobileView", "LAND -> PORT");
							Log.i("MobileView", "LAND -> PORT" + orientation);
						}
					} 
					else if ((orientation > 245 && orientation < 295) || (orientation > 60 && orientation < 120) && orientation != ORIENTATION_UNKNOWN) 
					{
						if (isPort)
						{
							isLandscapeMode = true;
							isPort = false;
							oriChanged = true;
							// Landscape is allowed only on tab index 0 (Live) or 3 (SaveList), or
							// on index 1 (Playback) while its video sub-tab is selected. On other
							// tabs, isPort still turns false with no orientation request. For
							// example, on Download at 90 degrees nothing rotates, and a later
							// angle of 10 requests portrait again.
							if(thost.getCurrentTab() == 0 || thost.getCurrentTab() == 3)
							{
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
								Log.d("MobileView", "PORT -> LAND");
							}
							
							else if(thost.getCurrentTab() == 1 && 
									((PlayBackActivity)getLocalActivityManager().getActivity("Playback")).selectTab == PlayBackActivity.VIDEO_TYPE )
							{
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
								Log.d("MobileView", "PORT -> LAND");
							}
							Log.i("MobileView", "PORT -> LAND" + orientation);
						}
					}
				}
				catch(Exception e)
				{
					Log.d("TAG", "initOrientationListener onOrientationChanged err");
				}
			}
		};
		// If the device cannot report orientation, the activity finishes instead of running
		// without rotation handling.
		if(mOrientationEventListener.canDetectOrientation())
		{
			mOrientationEventListener.enable();
		}
		else 
		{
			finish();
			Log.i("finish", "finish~~~~~~~~~~~~~");
		}
		
	}
	private static boolean oriChanged = false;
	/**
	 * 
	 * 功用:切換Tab(PB會改變外框畫面,因此需要呼叫片段進行配置) 
	 */
	private void changActivity(int type)
	{
		// Tab types count from 1 and tab indexes from 0. For example, type 3 selects index 2, the
		// third tab added (Download). A type of 0 or the initial -1 gives a negative index, so no
		// tab is selected.
		type = type - 1;
		Log.d("TAG", "type = " + (type + 1));
		//加入進行容錯設計
		if(type >= 0)
			thost.setCurrentTab(type);
		
		// For indexes 0, 3 and 4, the playback video child is reset with initPBCH. Both lookups
		// can return null if Playback or its video sub-tab has never been opened, and then the
		// step is skipped.
		if( type ==0 ||type ==3 ||type ==4){
			// To Playback Adj init
		    PlayBackVideoActivity m;
			Activity _pb =((PlayBackActivity)getLocalActivityManager().getActivity("Playback"));
			if(_pb!=null){
				m=(PlayBackVideoActivity)PlayBackActivity.group
					.getLocalActivityManager().getActivity("Module2");
				if(m!=null){
					m.initPBCH();
				}
			}
		}
			
	}
	
	/**
	 * 功用:tabhost 增加 Activity標籤頁
	 */
	private void setAddTab() 
	{	
		// The order of addTab sets the indexes used throughout: 0 Live, 1 Playback, 2 Download, 3
		// SaveList, 4 Setting. The tab id strings are also the keys for
		// getLocalActivityManager().getActivity.
		Intent live = new Intent(this, LiveActivity.class);
		thost.addTab(thost.newTabSpec(strTabId.LIVE).setIndicator(strTabId.LIVE).setContent(live));

		Intent pb = new Intent(this, PlayBackActivity.class);
		thost.addTab(thost.newTabSpec(strTabId.PLAYBACK).setIndicator(strTabId.PLAYBACK).setContent(pb));

		Intent download = new Intent(this, DownloadActivity.class);
		thost.addTab(thost.newTabSpec(strTabId.DOWNLOAD).setIndicator(strTabId.DOWNLOAD).setContent(download));

		Intent SaveList = new Intent(this, SaveListActivity.class);
		thost.addTab(thost
				.newTabSpec(strTabId.SAVELIST).setIndicator(strTabId.SAVELIST)
				.setContent(SaveList));

		Intent setting = new Intent(this, SettingActivity.class);
		thost.addTab(thost
				.newTabSpec(strTabId.SETTING).setIndicator(strTabId.SETTING)
				.setContent(setting));
	}
	
	/**
	 * 功用:設定Btn 的listener
	 */
	private void setListener() 
	{
		// The tags are boxed ints that the touch listener casts back to Integer and compares with
		// tabType.
		btn_Live.setTag(MenuActivity.TYPE_LIVE);
		btn_SaveList.setTag(MenuActivity.TYPE_SAVELIST);
		btn_PB.setTag(MenuActivity.TYPE_PLAYBACK);
		btn_Download.setTag(MenuActivity.TYPE_DOWNLOAD);
		btn_Record.setTag(MenuActivity.TYPE_RECODE);
		btn_Setting.setTag(MenuActivity.TYPE_SETTING);
		
		btn_Live.setOnClickListener(iBtn_LiveOnClickListener);
		btn_SaveList.setOnClickListener(iBtn_SaveRecordsOnClickListener);
		btn_PB.setOnClickListener(iBtn_PlayBackOnClickListener);
		btn_Download.setOnClickListener(iBtn_DownloadOnClickListener);
		btn_Record.setOnClickListener(iBtn_recordsOnClickListener);
		ibtn_about.setOnClickListener(iBtn_AboutOnClickListener);
		btn_Setting.setOnClickListener(iBtn_SettingOnClickListener);
		ibtn_wifi.setOnClickListener(iBtn_WiFiOnClickListener);
		ibtn_wifi.setOnTouchListener(iBtnWiFiTouchListenerfocolor);
		
		btn_Live.setOnTouchListener(iBtnTouchListenerfocolor);
		btn_SaveList.setOnTouchListener(iBtnTouchListenerfocolor);
		btn_PB.setOnTouchListener(iBtnTouchListenerfocolor);
		btn_Record.setOnTouchListener(iBtnTouchListenerfocolor);
		btn_Download.setOnTouchListener(iBtnTouchListenerfocolor);
		ibtn_about.setOnTouchListener(iBtnAboutTouchListenerfocolor);
		btn_Setting.setOnTouchListener(iBtnTouchListenerfocolor);
	}
	/**
	 * 關閉熱點、開啟wifi後搜尋wifi並顯示清單
	 */
	private void showWifi()
	{
		// Waits for the radios and blocks between checks, so the work runs on a new thread and
		// reports through Msg02Handler. The flow is: hotspot off, then Wi-Fi on, then a location
		// check, then scanning, with each failure ending in message 37.
		try
		{
			//### wifi thread start ############################
			new Thread(new Runnable()
			{
					boolean isCloseHot = false;
					boolean isOpenWifi = false;
					Message msg = new Message();

					public void run() 
					{
						try
						{
							// On API 23 and above, turning off the hotspot needs the
							// write-settings permission. Without it, the system settings page for
							// this package opens and the hotspot is left on for this attempt. API
							// 26 and above uses the Util helper instead of WifiApManager.
							if (wifiApManager.isWifiApEnabled()) 
							{	
								//設定權限詢問
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
								{
									//判斷是否有更改系統設定的權限
									if (!Settings.System.canWrite(Table_Flow.this))
									{
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + Table_Flow.this.getPackageName()));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getApplicationContext().startActivity(intent);
									}
									else
									{
										//修改wifiap
										if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
										{
											Util.setWifiApEnabledForAndroidO(Table_Flow.this, false);
										}
										else
										{
											wifiApManager.setWifiApEnabled(null, false);
										}
									}
								}
								else
								{
									wifiApManager.setWifiApEnabled(null, false);
								}



								msg = new Message();
								msg.what = 6;
								msg.obj = Table_Flow.this.getResources().getString(R.string.closeHot);
								Msg02Handler.sendMessage(msg);
								// After asking, the thread waits 2000 ms and then checks up to
								// three times, trying again and waiting 2000 ms after each failed
								// check. If the hotspot is still on after the third check,
								// isCloseHot stays false and the closeHot_ng error is shown.
								Thread.sleep(2000);
								
								
								
								for (int i = 0; i < 3; i++) 
								{
									if (!wifiApManager.isWifiApEnabled()) 
									{		
										isCloseHot = true;
										break;
									}
									else 
									{
										//設定權限詢問
										if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
										{
											Intent intent;
											if (!Settings.System.canWrite(Table_Flow.this)){
												intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + Table_Flow.this.getPackageName()));
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												getApplicationContext().startActivity(intent);
											}
											else{
												//修改wifiap
												if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
												{
													Util.setWifiApEnabledForAndroidO(Table_Flow.this, false);
												}
												else
												{
													wifiApManager.setWifiApEnabled(null, false);
												}
											}
										}
										else
										{
											wifiApManager.setWifiApEnabled(null, false);
										}
										Thread.sleep(2000);
									}
								}
							}
							else
							{
								isCloseHot = true;
							}
									
							if (isCloseHot) 
							{ 
								// Turning on Wi-Fi waits 3000 ms, then checks up to five times at
								// 3000 ms intervals. Once it is on, the thread waits 3000 ms more
								// before scanning, so the worst case before giving up is 18
								// seconds.
								if(!wiFiManager.isWifiEnabled())
								{
									msg = new Message();
									msg.what = 6;
									msg.obj = Table_Flow.this.getResources().getString(R.string.openWifi);
									Msg02Handler.sendMessage(msg);
									wiFiManager.setWifiEnabled(true);
									Thread.sleep(3000);
									for (int i = 0; i < 5; i++)
									{
										if (!wiFiManager.isWifiEnabled())
										{
											wiFiManager.setWifiEnabled(true);
											Thread.sleep(3000);
										}
										else
										{
											Thread.sleep(3000);
											isOpenWifi = true;
											break;
										}
									}
								}
								else
								{
									isOpenWifi = true;
								}
								
								
								LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
								// With the GPS provider off, the openWifi_ng or scan steps never
								// run; the thread shows searchWifErr2 and stops.
								if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
								{
									msg = new Message();
									msg.what = 37;
									msg.obj = Table_Flow.this.getResources().getString(R.string.searchWifErr2);
									Msg02Handler.sendMessage(msg);
									return;
									
								}
								
								if(isOpenWifi) 
								{
									boolean isSearchAvc = false;
									// Makes up to five scan rounds 2000 ms apart; the first round
									// that yields at least one named network wins.
									for (int i = 0; i < 5; i++)
									{
										wiFiManager.startScan();
							
										List<ScanResult> wiFiScanRes = wiFiManager.getScanResults();
										List<WifiConfiguration> wifiConfiguration = wiFiManager.getConfiguredNetworks(); 
										wiFiManager.getConnectionInfo();
										
										ArrayList<String> mySSID = new ArrayList<String>(); 
										ArrayList<String> myBSSI = new ArrayList<String>(); 
										ArrayList<String> myLink = new ArrayList<String>(); 
										ArrayList<Integer> myLinkID = new ArrayList<Integer>(); 
										for(int j=0;j<wiFiScanRes.size(); j++)
										{
											// Networks with a blank SSID are dropped. Saved
											// configurations store the SSID in double quotes,
											// which are removed before comparing. For example, a
											// saved "\"Cam01\"" becomes Cam01, matches a scan
											// result Cam01, and records "Y" with that networkId; a
											// scan result with no match records "N" and -1.
											if(wiFiScanRes.get(j).SSID != null && !wiFiScanRes.get(j).SSID.equals("")
													&& !wiFiScanRes.get(j).SSID.equals(null))
												{
												mySSID.add(wiFiScanRes.get(j).SSID);
												myBSSI.add(wiFiScanRes.get(j).BSSID);
												boolean isFindLink = false;
												for(int k=0; k<wifiConfiguration.size(); k++)
												{
													String ssid = wifiConfiguration.get(k).SSID;
													ssid = ssid.replace("\"", "");
													if(ssid.equals(wiFiScanRes.get(j).SSID))
													{
														myLink.add("Y");
														myLinkID.add(wifiConfiguration.get(k).networkId);
														isFindLink = true;
														break;
													}
												}
												if(!isFindLink)
												{
													myLink.add("N");
													myLinkID.add(-1);
												}
											}
										}
										// All four arrays are rebuilt before message 50 is sent,
										// so the list dialog reads one consistent set.
										if(mySSID.size() > 0)
										{
											WiFiScanRes = null;
											WiFiScanRes = new String [mySSID.size()];
											WiFiScanResBSSID = new String [mySSID.size()];
											WiFiisLinked = new String [mySSID.size()];
											WiFiisLinkedID = new int [mySSID.size()];
											for(int k=0; k<mySSID.size(); k++)
											{
												WiFiScanRes[k] = mySSID.get(k);
												WiFiScanResBSSID[k] = myBSSI.get(k);
												WiFiisLinked[k] = myLink.get(k);
												WiFiisLinkedID[k] = myLinkID.get(k);
											}
											msg = new Message();
						        			msg.what = 50;
						        			msg.obj = "";
						        			Msg02Handler.sendMessage(msg);
											isSearchAvc = true;
											break;
										}
										Thread.sleep(2000);
									}
									// Five rounds without a named network end with the
									// searchWifErr alert.
									if(!isSearchAvc)
									{
										msg = new Message();
					        			msg.what = 37;
					        			msg.obj = Table_Flow.this.getResources().getString(R.string.searchWifErr);
					        			Msg02Handler.sendMessage(msg);
									}
								}
								else 
								{
									// Wi-Fi still off after all checks shows openWifi_ng.
									msg = new Message();
				        			msg.what = 37;
				        			msg.obj = Table_Flow.this.getResources().getString(R.string.openWifi_ng);
				        			Msg02Handler.sendMessage(msg);
								}
							}
							else 
							{
								// A hotspot that could not be turned off shows closeHot_ng.
								msg = new Message();
			        			msg.what = 37;
			        			msg.obj = Table_Flow.this.getResources().getString(R.string.closeHot_ng);
			        			Msg02Handler.sendMessage(msg);
							}
						}
						catch(Exception e)
						{
							Log.d("TAG", "err");
						}
					}					 
			}).start();
		}
		catch(Exception e)
		{
			e.getLocalizedMessage();
		}
	}
	
	/**
	 * 功用:設定 Tab標籤頁 Btn 背景狀態
	 * @param type
	 */
	private void setTabBtnStatus(int type) 
	{
		// Gives the selected tab's button the down background and the other four the up one. The
		// record button is never touched, and an unknown type such as -1 leaves every background
		// as it was.
		switch (type) 
		{
			case MenuActivity.TYPE_LIVE: //Live
				btn_Live.setBackgroundResource(R.drawable.live_btn_bg_dow);
				btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_PB.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Download.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_up);
				break;
	
			case MenuActivity.TYPE_PLAYBACK: //Playback
				btn_PB.setBackgroundResource(R.drawable.live_btn_bg_dow);
				btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Download.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Live.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_up);
				break;
				
			case MenuActivity.TYPE_DOWNLOAD: //Download
				btn_Download.setBackgroundResource(R.drawable.live_btn_bg_dow);
				btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_PB.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Live.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_up);
				break;
				
			case MenuActivity.TYPE_SAVELIST: //Save Records
				btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_dow);
				btn_PB.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Download.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Live.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_up);
				break;
				
			case MenuActivity.TYPE_SETTING:	//Setting
				btn_Live.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_PB.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Download.setBackgroundResource(R.drawable.live_btn_bg_up);
				btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_dow);
				break;
		}
	}
	
	/**
	 * 功用:TAB標籤頁 id
	 */
	public static final class strTabId 
	{
		/**
		 * Each id is both the tab indicator text and the lookup key for that tab's child activity.
		 */
		public static final String LIVE = "Live";
		public static final String PLAYBACK = "Playback";
		public static final String DOWNLOAD = "Dowmload";
		public static final String SAVELIST = "SaveList";
		public static final String SETTING 	= "Setting";
	}
	
	@Override
	protected void onStart()
	{
		// Checks the version on every start; the result arrives as what 1 on Msg01Handler.
		super.onStart();
		
		//Version check
		Util.versionCheckToServer(Table_Flow.this, Msg01Handler);

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Sends the new configuration to the child on the current tab index. For Playback, it goes
		// on to the video activity only while the video sub-tab is selected. Download and Setting
		// (indexes 2 and 4) are forced back to portrait.
		super.onConfigurationChanged(newConfig);
		
		try
		{
			if (thost.getCurrentTab() == 0)
			{
				LiveActivity tempLA=((LiveActivity)getLocalActivityManager()
						.getActivity("Live"));
				tempLA.configurationChanged(newConfig);
				Log.d("LiveActivity", "onConfigurationChanged");
			}
			else if (thost.getCurrentTab() == 1)
			{
				PlayBackActivity tempPBA=((PlayBackActivity)getLocalActivityManager()
						.getActivity("Playback"));
				if(tempPBA.selectTab == PlayBackActivity.VIDEO_TYPE)
				{
					((PlayBackVideoActivity)tempPBA.getLocalActivityManager().getActivity("Module2")).configurationChanged(newConfig);
					Log.d("PlayBackVideoActivity", "onConfigurationChanged");
				}
				Log.d("PlayBackActivity", "onConfigurationChanged");
			}
			else if (thost.getCurrentTab() == 3)
			{
				((SaveListActivity)getLocalActivityManager()
						.getActivity("SaveList")).configurationChanged(newConfig);
				Log.d("SaveListActivity", "onConfigurationChanged");
			}
			else if (thost.getCurrentTab() == 2||thost.getCurrentTab() == 4){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		catch(Exception e)
		{
			Log.d("TAG", "轉向失敗");
		}
	}

	/**
	 * Asks for a passphrase in a masked field. An empty entry closes the dialog without
	 * connecting. Otherwise a spinner is shown and a new network is added and enabled; the
	 * receiver reports the result as message 1 or 2.
	 */
	private void showSetWiFiPWD(String ssid, String Msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(Table_Flow.this);
		builder.setTitle(ssid);
		builder.setMessage(Msg);
		final EditText input = new EditText(Table_Flow.this);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		builder.setView(input);
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				try
				{
					// 取得輸入框的文字字串
					String getTxt = input.getText().toString();
					if (getTxt.compareTo("") != 0) 
					{
						progdialog = new ProgressDialog(Table_Flow.this);
						progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progdialog.setMessage(Table_Flow.this.getResources().getString(R.string.Msg03));
						progdialog.setCanceledOnTouchOutside(false);
						progdialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
						{	
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								try
								{
									if(isRegisterReceiver)
									{
										Table_Flow.this.unregisterReceiver(networkConnectChangedReceiver);
										isRegisterReceiver = false;
									}
								}
								catch(Exception e)
								{
									
								}
							}
						});
						progdialog.show();
						WifiConfiguration wifiConfig = new WifiConfiguration();
						// WifiConfiguration expects a text SSID and passphrase wrapped in double
						// quotes.
						wifiConfig.SSID = "\"" + ssid + "\"";
						wifiConfig.preSharedKey = "\"" + getTxt + "\"";
						int wcgID =  wiFiManager.addNetwork(wifiConfig);
						// addNetwork returns -1 when the configuration is rejected, and in that
						// case nothing is enabled.
						if(wcgID != -1)
						{
							wiFiManager.enableNetwork(wcgID, true);
						}
					}
				}
				catch(Exception e)
				{
					
				}
				
			}
		});
		// Cancelling also unregisters the receiver, because no connection attempt is pending any
		// more.
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					if(isRegisterReceiver)
					{
						Table_Flow.this.unregisterReceiver(networkConnectChangedReceiver);
						isRegisterReceiver = false;
					}
				}
				catch(Exception e)
				{
					
				}
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	*
	*功用:檢測已連接的Device中，是否存在須格式化SD的設備，若存在則詢問格式化
	**/

	private void isShowSDFormat(final Context context)
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Fetches the device info map off the main thread. If the model contains
					// Util.VIDEO_TYPE_MP4, Util.isOffsetSDTime runs on the UI thread. A missing
					// map or model throws and is caught, so no prompt appears.
					HashMap<String, String> tmpMap = Util.GetInfo_Ary(Util.getIP(context));
					String tmpModel = tmpMap.get("model");
					if(tmpModel.indexOf(Util.VIDEO_TYPE_MP4) >= 0)
					{
						 runOnUiThread(new Runnable()
						 {
							public void run()
							{
								Util.isOffsetSDTime(context);
							}
						 });
					}
				}
				catch (Exception e){}
			}
		}).start();
	}

	//GPS權限詢問
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result decides between granted and denied. Code 105 starts GPS forwarding
		// either way. A denial with code 102 or 104 shows a toast. Any other code does nothing.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {

			// if request is cancelled array will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if (requestCode == 105) {

						startGPStoDevice();     //local gps 通知dvr端開開始打開gps.


				}

			} else { // permission not granted

				if (requestCode == 102) {
					Toast.makeText(this, getResources().getString(R.string.permission_WRITE_EXTERNAL_STORAGE), Toast.LENGTH_LONG).show();
				}

				else if (requestCode == 104) {
					Toast.makeText(this, getResources().getString(R.string.permission_LOCATION_NO), Toast.LENGTH_LONG).show();
				}

				else if (requestCode == 105) {

						startGPStoDevice();    //local gps 通知dvr端開開始打開gps.


				}
			}
		}catch (Exception e){

		}
	}

	//GPS權限詢問
	private void requestPermission() {

		//已取得位置權限(Q以上需背景位置權限)時啟動Service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
				|| checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			// The service starts only when coarse location is granted, plus background location on
			// API 29 and above. It also needs API 24 or above and must not already be running. API
			// 26 and above starts it as a foreground service.
			try {
				if (!Util.isServiceRunning(streamTransferService.class, this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Intent streamTransferServiceIntent = new Intent(this, streamTransferService.class);

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						getApplicationContext().startForegroundService(streamTransferServiceIntent);
					} else {
						getApplicationContext().startService(streamTransferServiceIntent);
					}
					Log.i("TAG", "WelcomeActivity onReceive startService");
				} else {
					Log.i("TAG", "WelcomeActivity onReceive Service no running");
				}
			}
			catch (Exception e){

			}
		}

		//Q以上未取得位置或背景位置權限時詢問
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			// On API 29 and above, a missing coarse or background permission is requested with
			// code 104, and its denial is answered by a toast in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 104);
		}
	}

	//告知dvr端gps已經被客戶應用程式開啟
	private boolean startGPStoDevice()
	{
		// Saves the phone GPS switch as "Y", then starts the stream service if it is not running
		// on API 24 and above. It returns false only when one of these steps throws.
		try
		{
				//記錄手機GPS開關狀態
				Util.savePhoneGPSSwitch(this,"Y");
					if (!Util.isServiceRunning(streamTransferService.class,this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						Intent streamTransferServiceIntent = new Intent(this, streamTransferService.class);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							getApplicationContext().startForegroundService(streamTransferServiceIntent);
						}
						else 
						{
							getApplicationContext().startService(streamTransferServiceIntent);
						}
						Log.i("TAG", "WelcomeActivity onReceive startService");
					}
					else 
					{
						Log.i("TAG", "WelcomeActivity onReceive Service no running");
					}

		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}

/*
 * Shows a device's live video on one of two channels in a SurfaceView, with controls to switch
 * channel and to record. Views are bound and listeners set in onCreate. onResume starts playback
 * and holds a screen wake lock, and onPause stops playback and releases it. playVideo builds a
 * GetVideoThread_HW task on a worker thread and schedules it on a Timer. The task, its timer,
 * bIsRunning and CurrCH are shared with stop(); both change the task and timer only under the
 * activity's lock. Recording runs through the current task, with a one-second blinking label, and
 * handler messages 1 and 3 update the UI thread when a connection is made or a recording ends.
 */
package com.jalviria.vacronmoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviria.vacronmoto.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * @Description
 *		賴連線畫面
 *
 */
public class LiveActivity extends Activity {
	// ----------- 螢幕狀態 -----------
	int mScreenHeight,mScreenWidth;
	Display display;

	// ----------- 電源 -----------
    private WakeLock mWakeLock = null;
    private PowerManager mPowerManager = null;

    // ----------- 通道 -----------
	private LinearLayout ll_video1 = null,ll_video2 = null;
    private LinearLayout llCH = null;
    private ImageButton btn_CH1,btn_CH2;			// 通道按鈕
	/**
	 * The channel ids 0 and 1 are also stored as the channel buttons' tags in setListener, so the
	 * listeners compare tags directly with CurrCH.
	 */
	private static final int CH1 = 0,CH2 = 1;					// 通道

	private LinearLayout ll_noWifiMsg;

	// ----------- 直播畫面 -----------
	private SurfaceView sfv_Video = null;
	/**
	 * Static, so one value is shared by every instance; configurationChanged sets it on each real
	 * orientation switch.
	 */
	private static boolean oriChanged = false;		// 按扭相關(booleans)
	/**
	 * Remembers the last orientation applied, so a repeated configuration with the same
	 * orientation changes nothing.
	 */
	private boolean isPort = true;					// 按扭相關(booleans)

	boolean isLandscapeMode = false;
    /**
     * Holds the running video task. playVideo replaces it and stop() clears it, both while holding
     * the activity's lock.
     */
    private GetVideoThread_HW getVideoThread = null;								// 抓影像
    private Timer m_videoTimer = null;
    /**
     * playVideo sets this true on the UI thread and stop() sets it false; the playVideo worker
     * checks it before it builds a task.
     */
    private boolean bIsRunning = false;								// 連線

    /**
     * Empty until setDeviceIP is called or the playVideo worker looks the address up.
     */
    private String sDeviceIP = "";
    private int CurrCH = CH1;
	// ----------- 錄影相關參數 -----------
	private TimerTask mShowRecTextTask = null;
	private Timer mShowRecTextTimer = null;

	private RelativeLayout rl_video = null;
	private TextView tvRec = null;				// 錄影中字樣
	private ProgressBar progBar = null;					// 讀取畫面
    private ImageButton ibtn_Recode,ibtn_Lock;		// 錄影按鈕
    /**
     * Toggled by setRecode and cleared by stopRecord, which also resets the record button icon.
     */
    private boolean isRecode = false;	// 是否在錄影
    // ---------------------

	// 指定按鈕放開後底色變更
	private OnTouchListener iBtnTouchListenerfocolor_CH = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The current channel's button keeps the highlight from setCH, so only the other
			// button flashes. Returning false lets the click listener still fire.
			if((int)v.getTag() != CurrCH)
			{
        		if (event.getAction() == MotionEvent.ACTION_DOWN){
        			v.setBackgroundColor(Color.parseColor("#00CED1"));
                    Log.i("log", "action_down");
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP){
                    Log.i("log", "action_up");
                    v.setBackgroundColor(Color.parseColor("#00000000"));
        		}
			}
    		return false;
		}
	};
	// 指定按鈕放開後底色變更
	private OnTouchListener iBtnTouchListenerfocolor_Recode = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundColor(Color.parseColor("#00CED1"));
				Log.i("log", "action_down");
			}
			else if (event.getAction() == MotionEvent.ACTION_UP){
				Log.i("log", "action_up");
				v.setBackgroundColor(Color.parseColor("#00000000"));
			}
			return false;
		}
	};
	// 錄影按鈕
	private OnClickListener iBtn_RecordOnClickListener = new OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			// API 33 and above asks for the three media permissions. If any is missing, they are
			// requested with code 103 and this click starts no recording.
			if(Build.VERSION.SDK_INT > 32)
			{
				try
				{
					if(checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
						)
					{
						setRecode();
					}
					else
					{
                        ActivityCompat.requestPermissions(Table_Flow.table_Flow,new String[]{
							Manifest.permission.READ_MEDIA_VIDEO
							,Manifest.permission.READ_MEDIA_IMAGES
							,Manifest.permission.READ_MEDIA_AUDIO
                            },
							103);
					}
				}
				catch(Exception ex){}
			}
			else if(Build.VERSION.SDK_INT >= 23)
			{
				if (ContextCompat.checkSelfPermission(Table_Flow.table_Flow, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
				}
				else
				{
					setRecode();
				}
			}
			else
			{
				setRecode();
			}

		}
    };

	// 指定按鈕放開後底色變更
	private OnTouchListener iBtnTouchListenerfocolor_Lock = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundColor(Color.parseColor("#00CED1"));
				Log.i("log", "action_down");
			}
			else if (event.getAction() == MotionEvent.ACTION_UP){
				Log.i("log", "action_up");
				v.setBackgroundColor(Color.parseColor("#00000000"));
			}
			return false;
		}
	};

	// Lock
	private OnClickListener iBtn_LockOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

		}
	};

	// 通道按鈕
	private OnClickListener iBtn_CHOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Tapping the channel already shown does nothing. Otherwise recording is stopped
			// first, because it is tied to the task that playVideo is about to replace.
			if((int)v.getTag() == CH1 )
			{
				if(CurrCH != CH1)
				{
					stopRecord();
					setCH(CH1);
					playVideo(CH1);
					// The placeholder background stays until message 1 clears it.
					sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
				}
			}
			else if((int)v.getTag() == CH2 )
			{
				if(CurrCH != CH2)
				{
					stopRecord();
					setCH(CH2);
					playVideo(CH2);
					sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			// This handler is given to every GetVideoThread_HW in playVideo. What 1 clears the
			// placeholder and the spinner. What 3 comes from stopRecord's worker and hides the
			// recording label.
			switch (msg.what)
			{
				case 1:
					// 連線成功
					sfv_Video.setBackgroundDrawable(null);
					progBar.setVisibility(View.GONE);
					break;
				case 3:
					// 錄影結束
					if(tvRec!= null)
					{
						tvRec.setVisibility(View.GONE);
					}
					break;
			}
			super.handleMessage(msg);
		};
	};

	@SuppressLint("HandlerLeak")
	private Handler Msg01Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 20: // WIFI沒有連線
			    try{
                    // msg.obj must be an Integer: 1 shows the no-WiFi banner and any other value
                    // hides it. A null or non-Integer obj throws, and the exception is ignored.
                    if((int)msg.obj == 1){
                        if(ll_noWifiMsg.getVisibility() != View.VISIBLE)
                            ll_noWifiMsg.setVisibility(View.VISIBLE);
                    }else{
                        if(ll_noWifiMsg.getVisibility() != View.GONE)
                            ll_noWifiMsg.setVisibility(View.GONE);
                    }
                }catch (Exception ignored){}
				break;
			}
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_live);
		ll_video1 = (LinearLayout)findViewById(R.id.ll_video1);
		ll_video2 = (LinearLayout)findViewById(R.id.ll_video2);
        llCH = (LinearLayout) findViewById(R.id.ll_ch);
        btn_CH1 = (ImageButton)findViewById(R.id.ibtn_ch1);
        btn_CH2 = (ImageButton)findViewById(R.id.ibtn_ch2);
        sfv_Video = (SurfaceView) findViewById(R.id.sfv_video_live);
		rl_video = (RelativeLayout) findViewById(R.id.rl_video);
		tvRec = (TextView)findViewById(R.id.tvRec);
		progBar = (ProgressBar)findViewById(R.id.progressBar);
        ibtn_Recode = (ImageButton)findViewById(R.id.ibtn_record);
        ibtn_Lock = (ImageButton)findViewById(R.id.ibtn_lock);
        ll_noWifiMsg = (LinearLayout)findViewById(R.id.ll_noWifiMsg);
        // The no-WiFi banner and the record button start hidden.
        ll_noWifiMsg.setVisibility(View.GONE);
        ibtn_Recode.setVisibility(View.GONE);
		//--------------------

		setListener();
		init();
	}
	@Override
	protected void onResume()
	{
		super.onResume();

        // stop(true) in onPause hides the surface, so it is shown again here before CurrCH is
        // replayed.
        sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
        sfv_Video.setVisibility(View.VISIBLE);
        playVideo(CurrCH);
        mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen bright while the video plays. ON_AFTER_RELEASE
        // keeps it on briefly after onPause releases the lock.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BackLight");
        mWakeLock.acquire();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Passing true also hides the surface, and onResume undoes this.
		stop(true);
		progBar.setVisibility(View.GONE);

		if(mWakeLock != null)
        {
            mWakeLock.release();
        }

	}
    @Override
    protected void onStop() {
    	super.onStop();
    }
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * 初始化
	 */
	private void init()
	{
		mScreenWidth = getWidth(display);
		setCH(CH1);
	}

	/**
	 * 設定通道按鈕
	 *
	 * @param iCH
	 */
	private void setCH(int iCH)
	{
		// Records the channel and highlights its button. It does not start playback; callers
		// follow it with playVideo.
		CurrCH = iCH;
		if(iCH == CH1)
		{
			btn_CH1.setBackgroundColor(Color.parseColor("#00CED1"));
			btn_CH2.setBackgroundColor(Color.parseColor("#00000000"));
		}
		else
		{
			btn_CH1.setBackgroundColor(Color.parseColor("#00000000"));
			btn_CH2.setBackgroundColor(Color.parseColor("#00CED1"));
		}
	}
	/**
	 * 播放影像
	 */
	private void playVideo(final int iCH)
	{
		try {
			// bIsRunning is set on the UI thread before the worker starts, so a stop() called
			// after this point is seen by the worker's check.
			progBar.setVisibility(View.VISIBLE);
			bIsRunning = true;
			new Thread(new Runnable(){
				public void run() {
					try {
						// The network lookup runs on the worker. The address is replaced when it
						// is empty or when Util.testConnect fails on it.
						if (sDeviceIP== null || sDeviceIP.equals("") || !Util.testConnect(sDeviceIP))
							sDeviceIP = Util.getIP(LiveActivity.this);
						// stop() takes the same lock, so a stop or a newer start runs before or
						// after this whole swap; a stopped screen, or a channel since left, starts
						// no task.
						synchronized (LiveActivity.this) {
							// Example: a tap on CH2 and then quickly on CH1 starts two workers.
							// The CH2 worker finds CurrCH == CH1 and returns, so only the CH1 task
							// is built.
							if (!bIsRunning || iCH != CurrCH)
								return;
							if(getVideoThread != null){
								try {
									// The old task is told to stop, given 100 ms, and then
									// cancelled from its timer.
									getVideoThread.SetRunning(false);
									Thread.sleep(100);
									getVideoThread.cancel();
									getVideoThread = null;
								} catch (Exception ignored) {}
							}
							if(m_videoTimer != null){
								m_videoTimer.cancel();
								m_videoTimer = null;
							}
							// Builds a Basic-auth token from "account:password", Base64-encoded on
							// one line with NO_WRAP.
							final byte[] authEncBytes = Base64.encode((Util.ACCOUNT + ":" + Util.PASSWORD).getBytes(), Base64.NO_WRAP);
							final String authStringEnc = new String(authEncBytes);
							getVideoThread = new GetVideoThread_HW(LiveActivity.this, iCH, sDeviceIP, 80, Util.ACCOUNT, Util.PASSWORD, authStringEnc, sfv_Video, handler);
							m_videoTimer = new Timer("videoTimer");
							// The task runs once, 100 ms from now, on the timer's own thread.
							m_videoTimer.schedule(getVideoThread, 100);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized with the swap in playVideo. Recording is stopped before the task ends. isUpdate
	 * hides the surface only when a task existed.
	 */
	public synchronized void stop(boolean isUpdate)
	{
		bIsRunning = false;
		if (getVideoThread != null){
			try {
				stopRecord();
				getVideoThread.SetRunning(false);
				Thread.sleep(50);
				getVideoThread.cancel();
				getVideoThread = null;
				if(isUpdate)
					sfv_Video.setVisibility(View.INVISIBLE);
			}
			catch (Exception e) {}
		}
		// The timer is cancelled even when no task was present.
		if(m_videoTimer != null){
			m_videoTimer.cancel();
			m_videoTimer = null;
		}
	}
	/**
	 * 螢幕轉向時指定顯示與隱藏的元件
	 */
	public void configurationChanged(Configuration newConfig)
	{
		// Acts only when the orientation differs from isPort. Landscape hides the channel bar,
		// both extra layouts and Table_Flow's tab bar and title to give the video the full screen;
		// portrait shows them again.
		super.onConfigurationChanged(newConfig);
		display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// ------------ 縱向 -----------------
			if(!isPort)
			{
				isPort = true;
				oriChanged = true;
				isLandscapeMode = false;
				mScreenWidth = getWidth(display);
				ll_video1.setVisibility(View.VISIBLE);
				ll_video2.setVisibility(View.VISIBLE);
				llCH.setVisibility(View.VISIBLE);
				Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
				Table_Flow.ll_title.setVisibility(View.VISIBLE);
			}
			// ---------------------------------
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// ------------ 横向 -----------------
			if(isPort)
			{
				isPort = false;
				oriChanged = true;
				isLandscapeMode = true;
				mScreenWidth = getWidth(display);
				ll_video1.setVisibility(View.GONE);
				ll_video2.setVisibility(View.GONE);
				llCH.setVisibility(View.GONE);
				Table_Flow.ll_tabbtn.setVisibility(View.GONE);
				Table_Flow.ll_title.setVisibility(View.GONE);
				Log.i("2MobileView", "PORT -> LAND");
			}
			// ----------------------------------
		}
	}
	/**
	 * 得到寬
	 */
	@SuppressWarnings("deprecation")
	private int getWidth(Display display)
	{
		// Returns the default display's current width in pixels, which changes with orientation.
		// The API used is deprecated, which is why the warning is suppressed.
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	/**
	 * 指定元件事件
	 */
	private void setListener()
	{
        // The tags are what both channel listeners read to tell the buttons apart.
        btn_CH1.setTag(CH1);
        btn_CH2.setTag(CH2);

		btn_CH1.setOnClickListener(iBtn_CHOnClickListener);
        btn_CH2.setOnClickListener(iBtn_CHOnClickListener);

        btn_CH1.setOnTouchListener(iBtnTouchListenerfocolor_CH);
        btn_CH2.setOnTouchListener(iBtnTouchListenerfocolor_CH);

        sfv_Video.setLongClickable(true);
		// The slide listener is given this activity.
		sfv_Video.setOnTouchListener(new MySlideOnTouchListener(this));

		ibtn_Recode.setOnClickListener(iBtn_RecordOnClickListener);
		ibtn_Recode.setOnTouchListener(iBtnTouchListenerfocolor_Recode);

		ibtn_Lock.setOnClickListener(iBtn_LockOnClickListener);
		ibtn_Lock.setOnTouchListener(iBtnTouchListenerfocolor_Lock);
	}

	/**
	 * SurfaceView Call Back
	 */
	public void setSurfaceViewCallBack()
	{
		sfv_Video.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

			@Override
			public void surfaceCreated(SurfaceHolder holder) { }

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) { }
		});
	}

	// ---------------------------- 錄影相關事件 ----------------------

	/**
	 * 錄影動作
	 */

	private void setRecode()
	{
		// Each press flips between recording and not recording, and sets the button icon to match.
		if(isRecode)
		{
			ibtn_Recode.setImageResource(R.drawable.live_record);
			stopRecord();
		}
		else
		{
			ibtn_Recode.setImageResource(R.drawable.live_record_recording);
			startRecord();

		}
	}

	/**
	 * Record
	 */
	public void startRecord()
	{
		try{
			// The flag is set even when storage is not mounted. Example: with no SD card, the
			// first press shows the toast and the next press goes to stopRecord.
			isRecode = true;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				Toast.makeText(LiveActivity.this,getResources().getString(R.string.insert_sd), Toast.LENGTH_LONG).show();
			}
			else
			{
				if(getVideoThread != null)
				{
					// Avoids starting a second recording on a task that is already recording.
					if(!getVideoThread.isRecording())
						getVideoThread.startRecordingToFile();
				}

				// At most one blink timer exists. stopRecord's worker sets it back to null.
				if (mShowRecTextTimer == null)
				{
					mShowRecTextTask = new TimerTask()
					{
						@Override
						public void run()
						{
							if(tvRec != null)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Every second the label flips. Example: at 0 s it is
										// hidden, so it becomes visible if the task is recording;
										// at 1 s it is shown, so it is hidden.
										if(tvRec.isShown())
											tvRec.setVisibility(View.INVISIBLE);
										else
										{
											if(getVideoThread != null && getVideoThread.isRecording())
											{
												tvRec.setVisibility(View.VISIBLE);
											}
										}
									}
								});
							}
						}
					};

					mShowRecTextTimer = new Timer("ShowRecTextTimer");
					// A delay of 0 with a period of 1000 ms starts the blink at once.
					mShowRecTextTimer.schedule(mShowRecTextTask, 0, 1000);
				}
			}
		}
		catch(Exception e)
		{
			Log.d("TAG","startRecord err");
		}


	}
	void stopRecord()
	{
		try{
			// Resets this screen's record icon and also Table_Flow's record button and flag.
			ibtn_Recode.setImageResource(R.drawable.live_record);
			isRecode = false;
			Table_Flow.btn_Record.setImageResource(R.drawable.btn_record);
			Table_Flow.isRecord = false;
			// Cancelling the timers and closing the file happen off the UI thread. Message 3 then
			// hides the label back on the UI thread. The task is taken now, because stop() and
			// playVideo clear the field soon after.
			final GetVideoThread_HW videoThread = getVideoThread;
			new Thread(new Runnable(){
				public void run() {
					if (mShowRecTextTask != null)
					{
						mShowRecTextTask.cancel();
						mShowRecTextTask = null;
					}
					if (mShowRecTextTimer != null)
					{
						mShowRecTextTimer.cancel();
						mShowRecTextTimer = null;
					}
					if(videoThread != null)
					{
						if(videoThread.isRecording())
							videoThread.stopRecordingToFile();
					}
					Message msg = new Message();
					msg.what = 3;
					// Sent only after the blink timer is cancelled, so the timer cannot show the
					// label again after it is hidden.
					handler.sendMessage(msg);
				}
			}).start();

		}
		catch(Exception e)
		{
			Log.d("TAG","stopRecord err");
		}
	}

	/**
	 * Only logs.
	 */
	void slideToLeft()
	{
		try{
			Log.d("TAG","slideToLeft");
		}
		catch(Exception e)
		{
			Log.d("TAG","slideToLeft err");
		}
	}

	/**
	 * Only logs.
	 */
	void slideToRight()
	{
		try{
			Log.d("TAG","slideToRight");
		}
		catch(Exception e)
		{
			Log.d("TAG","slideToRight err");
		}
	}

	void changeCH()
	{
		try{
			sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
			// Switches to the other channel: CH1 goes to CH2, and CH2 goes back to CH1.
			if(CurrCH != CH2)
			{
				setCH(CH2);
				playVideo(CH2);
			}
			else
			{
				setCH(CH1);
				playVideo(CH1);
			}
		}
		catch(Exception e)
		{
			Log.d("TAG","changeCH err");
		}
	}

	// ---------------------------- 錄影相關事件 (End) ----------------------

	public void setDeviceIP(String iIP) {
		// The next playVideo uses this address as long as Util.testConnect succeeds on it.
		sDeviceIP = iIP;
	}

	public void rePlay(String iIP){
        // Replays CurrCH using the sDeviceIP field; the address passed in is not read here.
        playVideo(CurrCH);
	}
}

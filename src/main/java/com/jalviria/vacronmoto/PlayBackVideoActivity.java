/*
 * Lists a device's recordings, plays them on a SurfaceView and downloads them to local storage.
 * isFileType chooses between two modes. In segment mode, GetPBListThread returns time ranges that
 * GetPlayBackThread streams into a MediaDecoder. In file mode, used when that list comes back
 * empty, connectToDevice returns a JSON file list; VideoThread reads each file over HTTP with
 * FFmpeg, feeding H.264 frames to MediaDecoder and decoded audio to an AudioTrack. Downloads go
 * through GetDownloadThread for segments and through VideoDownThread for files, which fetches,
 * converts and muxes an MP4 with mp4parser before copying it out. Worker threads reach the UI only
 * through four Handlers keyed by message codes, and playBack calls stopVideo before it starts new
 * threads.
 */
package com.jalviria.vacronmoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.coremedia.iso.boxes.Container;
import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaacAudio;
import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.vacronmoto.util.Getfmp4File;
import com.jalviria.vacronmoto.util.Util;
import com.jalviria.vacronmoto.util.connectToDevice;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs inside a tab host: dialogs are built on PlayBackActivity.group or getParent(), and the tab
 * and title bars toggled on rotation are static views of Table_Flow. Each onResume reloads the
 * list and each onPause stops playback.
 */
public class PlayBackVideoActivity extends Activity {
	/**
	 * Started once in onCreate; touches on the video and seek bar drags call reset, so the tool
	 * bar stays up while in use.
	 */
	CountTimeThread countTimeThread;

	Display display;
	private SurfaceView sfv_Video_pb = null;
	private LinearLayout ll_dataList = null;
	private LinearLayout ll_tool;
	private ImageButton ibtn_Recode;
	private ImageButton ibtn_Lock;
	private ListView lv_PBData;
	private RelativeLayout rl_title = null;

	private ImageButton ib_play = null;

	private SeekBar seekBar = null;

	private TextView tvProcessStatus = null;
	private TextView tvTotalTime = null;
	private TextView tvRec = null;
	private ProgressBar progBar = null;

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Replaced in init by the static list in PlayBackActivity, which the list handlers clear and
	 * refill; getView also reads that static list directly, so rows, clicks and the adapter all
	 * see one list.
	 */
	ArrayList<HashMap<String, String>> playBackDataList = new ArrayList<HashMap<String, String>>();
	MySimpleAdapter adapter = null;

	/**
	 * Preferences file holding a comma-separated list of names under FILE_DATE; Updated trims it
	 * to names still present on the device.
	 */
	private SharedPreferences SP_FileClick;
	private static final String FILE_DATE = "FILE_DATE";
	private static final String PB_CLICKFILE_DATE = "DATE";

	private String playBack_StartTime = "";
	private String playBack_EndTime = "";
	private String playBack_Channel = "";
	private String playBack_IPAddress = "";
	private String Stream_Port = "";
	private String Account = "";
	private String Password = "";
	/**
	 * Resume point for segment playback, in the same text form as the row's BeginTime; an empty
	 * value makes playBack start from playBack_StartTime. The seek bar listener and message 2 keep
	 * it current.
	 */
	private String currPlayTime = "";
	private String recID = "";

	private MediaDecoder mDecoder = null;
	/**
	 * P while a started playback has not been stopped, S otherwise; in segment mode the play
	 * button stops on P and restarts on S. isSetPlay records that an item has been chosen, so S
	 * can restart it.
	 */
	private String btnStatus = "P";
	private String playType = "Start";
	private boolean isSetPlay = false;

	/**
	 * Created by startRecord and cancelled by stopRecord; while recording, its task runs every
	 * second to blink tvRec.
	 */
	private Timer mShowRecTextTimer = null;
	private TimerTask mShowRecTextTask = null;

	/**
	 * Orientation last applied by configurationChanged, so a repeated call with the same
	 * orientation changes no views.
	 */
	private boolean isPort = true;

	Button btnCloudRecord;

	GetPlayBackThread getPlayBackThread;
	Getfmp4File getfmp4File;

	boolean isLandscapeMode = false;
	/**
	 * Created with the activity on the UI thread, so CountTimeThread can post hide requests here
	 * from its background loop.
	 */
	MyHandler mHandler = new MyHandler(PlayBackVideoActivity.this); // 隱藏控制條控制


	private final static int CH1 = 1;
	private final static int CH2 = 2;

	/**
	 * File-mode player; null when nothing is playing, and replaced by a new thread on each
	 * playBack rather than restarted.
	 */
	VideoThread videoThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_video);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		SP_FileClick = getSharedPreferences(PB_CLICKFILE_DATE, MODE_PRIVATE);
		sfv_Video_pb = (SurfaceView) findViewById(R.id.sfv_video_pb);
		lv_PBData = (ListView) findViewById(R.id.lv_pb_data);

		rl_title = (RelativeLayout) findViewById(R.id.rl_title);

		ll_dataList = (LinearLayout) findViewById(R.id.ll_datalist);
		ll_tool = (LinearLayout) findViewById(R.id.ll_tool);

		ib_play = (ImageButton) findViewById(R.id.ibtnAction);

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		tvProcessStatus = (TextView) findViewById(R.id.tvProcessStatus);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvRec = (TextView) findViewById(R.id.textRec);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		ibtn_Recode = (ImageButton) findViewById(R.id.ibtn_record_pb);
		ibtn_Lock = (ImageButton) findViewById(R.id.ibtn_lock_pb);
		ibtn_Recode.setVisibility(View.GONE);
		ibtncycle = (ImageButton) findViewById(R.id.ibtncycle);
		btnCloudRecord = (Button) findViewById(R.id.btnCloudRecord);

		// init must run before setListener and onResume, because it installs the shared list into
		// the adapter and creates the wake lock that the download paths use.
		init();
		setListener();
		startCountTimeThread();
	}

	/** 依直向/橫向切換標題列、列表與分頁按鈕的顯示 */
	public void configurationChanged(Configuration config) {
		// Rotating to landscape hides the title, the list and the host's tab and title bars so the
		// video gets the screen; portrait shows them again. isPort makes each direction act only
		// once.
		super.onConfigurationChanged(config);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { // 當前為直向
			if (!isPort) {
				isPort = true;
				isLandscapeMode = false;
				rl_title.setVisibility(View.VISIBLE);
				ll_dataList.setVisibility(View.VISIBLE);
				Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
				Table_Flow.ll_title.setVisibility(View.VISIBLE);
			}
		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 當前為橫向
			if (isPort) {
				isPort = false;
				isLandscapeMode = true;
				rl_title.setVisibility(View.GONE);
				ll_dataList.setVisibility(View.GONE);
				Table_Flow.ll_tabbtn.setVisibility(View.GONE);
				Table_Flow.ll_title.setVisibility(View.GONE);
				Log.i("2MobileView", "PORT -> LAND");
			}
		}
	}

	private void init() {
		// The shared static list replaces the field's own empty list before the adapter is built
		// on it.
		playBackDataList = PlayBackActivity.playBackDataList;
		sfv_Video_pb.setBackground(getResources().getDrawable(R.drawable.video_background));
		String[] from = { "sData", "iv_image" };

		// The from/to mapping is only the base binding; MySimpleAdapter.getView fills the row text
		// and icon itself.
		adapter = new MySimpleAdapter(getBaseContext(), playBackDataList, R.layout.device_list_child, from, new int[] { R.id.tv_data, R.id.iv_icon });
		lv_PBData.setAdapter(adapter);

		isSetPlay = false;
		btnStatus = "S";
		ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));

		mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// The wake lock is held only while a segment download runs: setDown acquires it and
		// download messages 5 and 7 release it.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");

		sfv_Video_pb.setBackground(getResources().getDrawable(R.drawable.video_background));
		btnStatus = "S";
		ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
		tvProcessStatus.setText("");
	}

	private void setListener() {
		btnCloudRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					toCloudPB();
				} catch (Exception e) {

				}

			}
		});
		lv_PBData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long arg3) {
				// Stops whatever is playing and restores the placeholder background before the
				// chosen row is read, so the old thread and decoder are gone first.
				stopVideo(true);
				try {
					// File rows carry FILE_NAME, FILE_SIZE and FILE_DURATION as strings; a missing
					// or non-numeric size or duration throws and lands in the catch below without
					// starting playback.
					if (isFileType) {
						HashMap<String, String> item = playBackDataList.get(position);
						clickFileName = item.get("FILE_NAME");
						playFileSize = Integer.parseInt(item.get("FILE_SIZE"));
						playFileDuration = Integer.parseInt(item.get("FILE_DURATION"));
						if (clickFileName != null && !clickFileName.equals("")) {
							// In file mode the seek bar counts seconds, with its max set to the
							// duration, e.g. 180 for a three-minute file; VideoThread moves it
							// through message 19.
							seekBar.setMax(playFileDuration);
							seekBar.setProgress(0);
							setTotalTime2(0, playFileDuration);
							setProcessStatus("1");
							playBack();

							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_stop));
							btnStatus = "P";
							isSetPlay = true;
							isPlayEnd = false;
						} else {
							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
							btnStatus = "S";
						}
						// File playback here always starts at second zero, so the bar only shows
						// progress and cannot be dragged.
						seekBar.setEnabled(false);
					} else {
						HashMap<String, String> item = playBackDataList.get(position);

						Integer.valueOf(item.get("CHANNEL"));

						playBack_StartTime = item.get("BeginTime");
						playBack_EndTime = item.get("EndTime");
						playBack_IPAddress = item.get("IPADDRESS");
						Stream_Port = item.get("STREAMPORT");
						Account = item.get("ACCOUNT");
						Password = item.get("PASSWORD");
						recID = item.get("ID");

						// Playback needs both an address and a start time; otherwise the button is
						// left in its stopped state.
						if (!(playBack_IPAddress == null || playBack_IPAddress.equals("")) && !(playBack_StartTime == null || playBack_StartTime.equals(""))) {
							setTotalTime(playBack_StartTime, playBack_EndTime);
							currPlayTime = playBack_StartTime;
							// Segment progress is a percentage of the range, so starting at the
							// segment's own start time gives 0.
							seekBar.setProgress(timeToProgress(playBack_StartTime, playBack_EndTime, currPlayTime));

							setProcessStatus("1");
							playBack();

							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_stop));
							btnStatus = "P";
							isSetPlay = true;

						} else {
							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
							btnStatus = "S";

						}

						// Dragging is allowed in segment mode because GetPlayBackThread can start
						// from any currPlayTime.
						seekBar.setEnabled(true);
					}
					Log.d("TAG", "position = " + position);
				} catch (Exception e) {
					Log.d("TAG", "lv_PBData.setOnItemClickListener err position = " + position);
				}

			}
		});

		lv_PBData.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断是否滚动到底部
				if (lv_PBData.getLastVisiblePosition() < (lv_PBData.getCount() - 1)) {
					Log.d("TAa", "到了最底部～～～～" + scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Recycled row views keep their old icon, so each scroll repaints the visible
				// rows: every icon goes up, then the row whose text matches playFileName, the item
				// last picked for download, goes down. In file mode the match uses the name
				// without its .ch1.mp4 ending, as getView shows it; replaceFirst treats that text
				// as a regular expression, so each dot matches any character.
				for (int i = 0; i < visibleItemCount; i++) {
					View v1 = lv_PBData.getChildAt(i);
					if (v1 != null) {
						ViewHolder tag = (ViewHolder) v1.getTag();
						tag.iv_image.setImageResource(R.drawable.download_up);

						if (isFileType) {
							if (tag.sData.getText().equals(playFileName.replaceFirst(".ch1.mp4", ""))) {
								tag.iv_image.setImageResource(R.drawable.download_down);
							}
						} else {
							if (tag.sData.getText().equals(playFileName)) {
								tag.iv_image.setImageResource(R.drawable.download_down);
							}
						}
					}
				}
			}
		});

		sfv_Video_pb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Any touch restarts the idle timer; returning true keeps the event here.
				countTimeThread.reset();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					boolean show = (ll_tool.getVisibility() == View.VISIBLE);
					if (!show) {
						ll_tool.setVisibility(View.VISIBLE);
					}
				}
				return true;
			}
		});

		ib_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					// File mode has three cases: after the file ended (isPlayEnd) it restarts from
					// zero, with a live thread it flips the pause flag the decode loop polls, and
					// with no thread it starts the chosen file.
					if (isFileType) {
						if (videoThread != null) {
							if (isPlayEnd) {
								isPlayEnd = false;

								ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_stop));
								btnStatus = "P";
								isSetPlay = true;
								seekBar.setProgress(0);
								setTotalTime2(0, playFileDuration);
								setProcessStatus("1");
								playBack();
							} else {
								boolean isPause = videoThread.getPause();
								// isPause is the state before the flip, so true means playback
								// resumes with the stop icon and status 3, and false means it
								// pauses with status 4.
								videoThread.setPause(!isPause);
								Log.i("TAG", "sfv_Video_pb.setOnTouchListener:" + !isPause);
								if (isPause) {
									ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_stop));
									setProcessStatus("3");
									isSetPlay = true;
								} else {
									ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
									setProcessStatus("4");
									isSetPlay = false;
								}
							}
						} else {
							if (clickFileName != null && !clickFileName.equals("")) {
								seekBar.setMax(playFileDuration);
								seekBar.setProgress(0);
								setTotalTime2(0, playFileDuration);
								setProcessStatus("1");
								playBack();

								ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_stop));
								btnStatus = "P";
								isSetPlay = true;
								isPlayEnd = false;
							}
						}
					} else {
						// Segment mode stops on P; otherwise it restarts only when a segment has
						// been chosen, from currPlayTime, or from the start time when that is
						// empty.
						if (btnStatus.equals("P")) {
							btnStatus = "S";
							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
							setProcessStatus("4");
							stopVideo(false);

						} else if (isSetPlay) {
							btnStatus = "P";
							setTotalTime(currPlayTime.equals("") ? playBack_StartTime : currPlayTime, playBack_EndTime);
							seekBar.setProgress(timeToProgress(playBack_StartTime, playBack_EndTime, currPlayTime));
							if (getPlayBackThread == null) {
								playBack();
							} else {
								// A still-referenced playback thread is stopped and given 100 ms
								// before playBack starts a new one.
								stopVideo(false);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								playBack();
							}

							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_stop));

						}
					}
				} catch (Exception e) {

				}

			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// In file mode progress is seconds; in segment mode it is a percentage turned back
				// into a time. fromUser is not checked, so setProgress calls from the handlers
				// also land here and rewrite currPlayTime; message 2 then sets currPlayTime again
				// to the exact time.
				if (isFileType) {
					setTotalTime2(progress, playFileDuration);
				} else {
					// The idle timer is reset only while the user is dragging, not for progress
					// updates from playback.
					if (isRestBarShowTime)
						countTimeThread.reset();
					currPlayTime = progressToTime(playBack_StartTime, playBack_EndTime, progress);
					setTotalTime(currPlayTime, playBack_EndTime);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Playback stops when a drag begins, so no frames arrive while currPlayTime is
				// changing; btnStatus is left alone so that the release can restart it.
				isRestBarShowTime = true;
				stopVideo(false);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Restarts from the dragged-to time only if playback was on before the drag; the
				// 300 ms pause runs on the UI thread.
				if (btnStatus.equals("P")) {
					try {
						Thread.sleep(300);
						isRestBarShowTime = false;
						playBack();
					} catch (Exception e) {
					}

				}
			}
		});
		ibtn_Recode.setOnClickListener(iBtn_RecordOnClickListener);
		ibtn_Lock.setOnClickListener(iBtn_LockOnClickListener);
		ibtn_Lock.setOnTouchListener(iBtnTouchListenerfocolor_Lock);
		ibtncycle.setOnClickListener(iBtn_CycleOnClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every resume resets the player UI to stopped and reloads the list from the device.
		sfv_Video_pb.setBackground(getResources().getDrawable(R.drawable.video_background));
		btnStatus = "S";
		ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
		tvProcessStatus.setText("");
		seekBar.setProgress(0);
		tvTotalTime.setText("00:00:00/00:00:00");
		tvProcessStatus.setText("");

		setTodayData();
		getPBList();

		// Android 13 and later need the three media read permissions; versions from 23 need write
		// storage. The request is made only once, guarded by Table_Flow.isShowPermissions_SaveTap,
		// and later resumes only show a toast. It goes through Table_Flow.table_Flow, so the
		// result is delivered to that activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (Table_Flow.isShowPermissions_SaveTap) {
					ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO}, 103);
					Table_Flow.isShowPermissions_SaveTap = false;
				} else {
					Toast.makeText(this, getResources().getString(R.string.permission_WRITE_EXTERNAL_STORAGE),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(Table_Flow.table_Flow, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// 有些权限被拒绝
				if (Table_Flow.isShowPermissions_SaveTap) {
					ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
					Table_Flow.isShowPermissions_SaveTap = false;
				} else {
					Toast.makeText(this, getResources().getString(R.string.permission_WRITE_EXTERNAL_STORAGE),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 is handled here, and only by logging; the codes 102 and 103 used in
		// this class are requested through Table_Flow.table_Flow instead.
		Log.d("TAG", "onRequestPermissionsResult:" + requestCode + "," + grantResults.length + ","+grantResults[0]+","+grantResults[1]);
		if (requestCode == 1){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				Log.i("TAG", "取得權限");
			} else {
				Log.i("TAG", "使用者拒絕權限");
			}}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback and its decoder are released whenever the activity leaves the foreground, and
		// the spinner is hidden.
		stopVideo(true);
		progBar.setVisibility(View.GONE);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void playBack() {
		// Runs on the UI thread: it stops any current player and sleeps 200 ms before starting, so
		// the old thread can see its cleared flag.
		try {
			progBar.setVisibility(View.VISIBLE);
			stopVideo(false);
			Thread.sleep(200);
			if (isFileType) {
				// File mode always creates a fresh VideoThread for clickFileName; the thread
				// itself swaps in the ch2 name when channel 2 is selected.
				videoThread = new VideoThread(clickFileName);
				videoThread.setIsRun(true);
				videoThread.start();
			} else {
				// The decoder is sized to the surface as it is laid out now; message 6 can still
				// create one later if it is missing.
				if (mDecoder == null) {
					SurfaceHolder holder = sfv_Video_pb.getHolder();
					int width = sfv_Video_pb.getWidth();
					int height = sfv_Video_pb.getHeight();
					mDecoder = new MediaDecoder(holder, this, width, height);
				}
				// Channels go to the device zero-based: selectCH 1 sends "0" and 2 sends "1".
				playBack_Channel = String.valueOf(selectCH - 1);
				// A thread is started only when none is running; it reports through Msg01Handler
				// and draws into the decoder passed in here.
				if (getPlayBackThread == null && Integer.valueOf(playBack_Channel) >= 0) {

					// An empty account becomes the camera's own and a null password becomes "".
					getPlayBackThread = new GetPlayBackThread(PlayBackVideoActivity.this, playBack_IPAddress, Stream_Port, ((Account == null || Account.equals("")) ? Util.ACCOUNT : Account), ((Password == null) ? "" : Password), playBack_Channel, currPlayTime.equals("") ? playBack_StartTime : currPlayTime, playBack_EndTime, Msg01Handler, playBack_StartTime,
							mDecoder, recID);
					getPlayBackThread.start();
				}
			}


		} catch (InterruptedException e) {
			stopVideo(true);
			Log.d("TAG", "playBack err");
		}


	}

	/**
	 * Tears down in a fixed order. Recording is stopped while getPlayBackThread is still set, each
	 * player thread is told to stop, given time, then interrupted and dropped, and the decoder is
	 * released last so no thread is still feeding it. All exceptions are swallowed, so callers
	 * cannot tell whether it worked.
	 */
	public void stopVideo(boolean isSetBack) {
		try {
			if (getPlayBackThread != null) {
				// 停止錄影
				stopRecord();
				getPlayBackThread.setRunning(false);
				try {
					Thread.sleep(100);
					getPlayBackThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				getPlayBackThread = null;
			}
			if (videoThread != null) {
				Log.d("TAG", "videoThread cleare");
				videoThread.setIsRun(false);
				try {
					Thread.sleep(200);
					videoThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				videoThread = null;
			}
			// Only the references to the list loaders are dropped; those threads are not told to
			// stop and can still post to handler.
			if (loadDocThread != null) {
				loadDocThread = null;
			}
			if (conTD != null) {
				conTD = null;
			}

			if (mDecoder != null) {
				Thread.sleep(100);
				mDecoder.release();
				mDecoder = null;
			}

		} catch (Exception e) {
		}
		// Only true restores the placeholder image; callers that restart right away pass false.
		if (isSetBack)
			sfv_Video_pb.setBackground(getResources().getDrawable(R.drawable.video_background));
	}

	/**
	 * Cuts the first 11 characters, the date and its separator, from both values, so
	 * yyyy-MM-dd+HH:mm:ss shows as HH:mm:ss/HH:mm:ss, e.g. 12:30:05/12:40:00. A shorter string
	 * throws and is only logged.
	 */
	public void setTotalTime(String startTime, String endTime) {
		try {
			tvTotalTime.setText(startTime.substring(11, startTime.length()) + "/" + endTime.substring(11, endTime.length()));
		} catch (Exception e) {
			Log.e("TAG", "VacronViewerPlayBack B01:" + e.getMessage());
		}
	}

	public void setTotalTime2(int value, int total) {
		try {
			String ss = secondsToTime(value) + "/" + secondsToTime(total);
			tvTotalTime.setText(ss);
		} catch (Exception e) {
			Log.e("TAG", "VacronViewerPlayBack B01:" + e.getMessage());
		}
	}

	/**
	 * Minutes are not wrapped into hours: 185 gives 03:05 and 3725 gives 62:05.
	 */
	private String secondsToTime(int d) {
		try {
			int m = (d / 60);
			int s = (d % 60);
			return String.format("%02d", m) + ":" + String.format("%02d", s);
		} catch (Exception w) {
			return "00:00";
		}
	}

	/**
	 * Needs mounted external storage and a running segment playback thread that is not already
	 * recording; file-mode playback has no recording path.
	 */
	public void startRecord() {
		try {
			isRecode = true;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, getResources().getString(R.string.insert_sd), Toast.LENGTH_LONG).show();
				runOnUiThread(new Runnable() {
					public void run() {

					}
				});
				return;
			}
			if (getPlayBackThread != null) {
				if (!getPlayBackThread.isRecording()) {
					getPlayBackThread.startRecordingToFile();
					// When tvRec is shown the task asks for INVISIBLE (message 8, "2"); otherwise,
					// while recording, it asks for VISIBLE ("3"), so the label blinks once a
					// second.
					if (mShowRecTextTimer == null) {
						mShowRecTextTask = new TimerTask() {
							@Override
							public void run() {
								if (tvRec != null) {
									if (tvRec.isShown()) {
										try {
											Message msg = new Message();
											msg.what = 8;
											msg.obj = "2";

											Msg01Handler.sendMessage(msg);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										if (getPlayBackThread != null) {
											if (getPlayBackThread.isRecording()) {
												try {
													Message msg = new Message();
													msg.what = 8;
													msg.obj = "3";
													Msg01Handler.sendMessage(msg);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						};
						mShowRecTextTimer = new Timer("ShowRecTextTimer");
						// The first run is immediate, then one every 1000 ms; a timer is created
						// only when none exists, so repeated starts do not stack timers.
						mShowRecTextTimer.schedule(mShowRecTextTask, 0, 1000);
					}

				}
			}

		} catch (Exception w) {

		}
	}

	/**
	 * Also resets the tab host's record button and flag, so both screens show recording off.
	 */
	public void stopRecord() {
		ibtn_Recode.setImageResource(R.drawable.live_record);
		isRecode = false;
		Table_Flow.btn_Record.setImageResource(R.drawable.btn_record);
		Table_Flow.isRecord = false;

		if (getPlayBackThread != null) {
			if (getPlayBackThread.isRecording()) {
				// stopRecordingToFile runs on its own thread so the UI thread does not wait for
				// it. The thread is taken now, because stopVideo clears the field soon after.
				final GetPlayBackThread playBackThread = getPlayBackThread;
				new Thread(new Runnable() {
					public void run() {
						playBackThread.stopRecordingToFile();
					}
				}).start();

			}
		}


		// Cancelling stops future blinks; the message 11 sent 500 ms later lands after any blink
		// message already queued, leaving tvRec hidden and isRecode false.
		if (mShowRecTextTask != null) {
			mShowRecTextTask.cancel();
			mShowRecTextTask = null;
		}
		if (mShowRecTextTimer != null) {
			mShowRecTextTimer.cancel();
			mShowRecTextTimer = null;
		}

		if (tvRec != null) {
			try {
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(500);
							Message msg = new Message();
							msg.what = 11;
							msg.obj = "1";

							Msg01Handler.sendMessage(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startCountTimeThread() {
		// The tool bar hides after 2 idle seconds.
		countTimeThread = new CountTimeThread(2);
		countTimeThread.start();
	}

	private void hide() {
		if (ll_tool.getVisibility() == View.VISIBLE)
			ll_tool.setVisibility(View.GONE);
	}

	/**
	 * Codes 1 to 4 pick a status string; in this class 1 is used when starting, 3 while playing
	 * and 4 when stopped or paused. Null or any other code leaves the label unchanged.
	 */
	public void setProcessStatus(final String status) {
		if (status != null) {
			if (status.equals("1")) {
				tvProcessStatus.setText(getResources().getString(R.string.PlayBackAction1));
			} else if (status.equals("2")) {
				tvProcessStatus.setText(getResources().getString(R.string.PlayBackAction2));
			} else if (status.equals("3")) {
				tvProcessStatus.setText(getResources().getString(R.string.PlayBackAction3));
			} else if (status.equals("4")) {
				tvProcessStatus.setText(getResources().getString(R.string.PlayBackAction4));
			}
		}
	}

	public void setcurrPlayTime(String playTime) {
		currPlayTime = playTime;
	}

	/**
	 * Turns a percentage back into a time inside the range. For 10:00:00 to 10:10:00 (600000 ms)
	 * at 25, the span is 600000 * 25 / 100 / 1000 = 150 s, giving 10:02:30. The division is
	 * integer, so seconds are truncated. Both ends must match yyyy-MM-dd+HH:mm:ss; any parse
	 * failure returns an empty string.
	 */
	private String progressToTime(String sTime, String eTime, int progress) {
		final SimpleDateFormat f = new SimpleDateFormat();
		String dateStr = "";
		f.applyPattern("yyyy-MM-dd+HH:mm:ss");
		try {
			java.util.Date ed = f.parse(eTime);
			java.util.Date sd = f.parse(sTime);

			Calendar ce = Calendar.getInstance();
			ce.setTime(ed);
			java.util.Date endDate = ce.getTime();

			Calendar cc = Calendar.getInstance();
			cc.setTime(sd);
			java.util.Date startDate = cc.getTime();

			long tSpan = Math.round(((endDate.getTime() - startDate.getTime()) * progress / 100) / 1000);
			java.util.Date sd2 = f.parse(sTime);
			Calendar cd = Calendar.getInstance();
			cd.setTime(sd2);
			cd.add(Calendar.SECOND, (int) tSpan);
			java.util.Date date = cd.getTime();
			dateStr = f.format(date);

		} catch (Exception e) {
		}
		return dateStr;
	}

	/**
	 * Rebuilds each value from its first 10 characters and characters 11 to 19, joined by a space,
	 * so any separator at index 10 works and any suffix such as a zone letter is dropped. For
	 * 10:00:00 to 10:10:00 with current 10:02:30 it returns round(150 / 600 * 100) = 25. Short or
	 * unparsable input returns 0. With equal start and end, the float division gives 0 when
	 * current equals start and Integer.MAX_VALUE when it is later.
	 */
	private int timeToProgress(String sTime, String eTime, String cTime) {
		final SimpleDateFormat f = new SimpleDateFormat();
		int m = 0;
		f.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			cTime = cTime.substring(0, 10) + " " + cTime.substring(11, 19);
			eTime = eTime.substring(0, 10) + " " + eTime.substring(11, 19);
			sTime = sTime.substring(0, 10) + " " + sTime.substring(11, 19);

			java.util.Date ed = f.parse(eTime);
			java.util.Date sd = f.parse(sTime);
			java.util.Date cd = f.parse(cTime);

			Calendar ce = Calendar.getInstance();
			ce.setTime(ed);
			java.util.Date endDate = ce.getTime();

			Calendar cc = Calendar.getInstance();
			cc.setTime(sd);
			java.util.Date startDate = cc.getTime();

			Calendar cc2 = Calendar.getInstance();
			cc2.setTime(cd);
			java.util.Date currDate = cc2.getTime();

			long tspan = endDate.getTime() - startDate.getTime();
			m = Math.round(((float) (currDate.getTime() - startDate.getTime()) / tspan) * 100);

		} catch (Exception e) {
		}
		return m;
	}

	/**
	 * True only while segment playback is recording to a file.
	 */
	public boolean isPlay_Video() {
		return getPlayBackThread != null && getPlayBackThread.isRecording();
	}

	/**
	 * Hides the tool bar once maxVisibleTime passes with no reset. It polls once a second, so a 2
	 * s limit hides after 2 to 3 s. It loops until the activity is destroyed.
	 */
	class CountTimeThread extends Thread {
		private long startVisibleTime;
		private long maxVisibleTime;

		public CountTimeThread(int maxVisibleTimeSecond) {
			// Seconds are stored as milliseconds: 2 becomes 2000.
			this.maxVisibleTime = maxVisibleTimeSecond * 1000;
			// Daemon, so this endless loop never keeps the process alive by itself.
			setDaemon(true);
		}

		private synchronized void reset() {
			startVisibleTime = System.currentTimeMillis();
		}

		@Override
		public void run() {
			super.run();
			while (!isDestroyed()) {
				if (startVisibleTime + maxVisibleTime < System.currentTimeMillis()) {
					// After each hide message the count restarts, so an idle screen keeps
					// receiving one every few seconds; hide ignores them once the bar is gone.
					mHandler.sendHideControllMessage();
					// 重置開始計數的時間
					startVisibleTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}

	// 隱藏控制條,使用handler來透過訊息更新UI介面
	class MyHandler extends Handler {
		private final int MSG_HIDE = 1;

		private WeakReference<PlayBackVideoActivity> weakRef;

		public MyHandler(PlayBackVideoActivity activity) {
			weakRef = new WeakReference<PlayBackVideoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity is read through the weak reference, and the message is dropped when it
			// is gone.
			PlayBackVideoActivity activity = weakRef.get();
			if (activity != null) {
				switch (msg.what) {
					case MSG_HIDE:
						activity.hide();
						break;
				}
			}
			super.handleMessage(msg);
		}

		public void sendHideControllMessage() {
			obtainMessage(MSG_HIDE).sendToTarget();
		}
	}

	//錄影開關
	private boolean isRecode = false;
	/**
	 * Receives playback events on the UI thread from GetPlayBackThread, VideoThread and the
	 * recording timer, keyed by msg.what.
	 */
	private Handler Msg01Handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 1:
					String sStatus = (String) msg.obj;
					setProcessStatus(sStatus);
					break;

				case 2: // 設定播放時間、bar狀態
					// obj is {current time, end time}; the bar, the label and the resume point all
					// follow the current time, e.g. 10:02:30 in a 10:00:00 to 10:10:00 segment
					// puts the bar at 25.
					String[] sCurreAndTotalTime = (String[]) msg.obj;
					setTotalTime(sCurreAndTotalTime[0], sCurreAndTotalTime[1]);
					seekBar.setProgress(timeToProgress(playBack_StartTime, playBack_EndTime, sCurreAndTotalTime[0]));
					setcurrPlayTime(sCurreAndTotalTime[0]);
					setProcessStatus("3");
					break;

				case 3:
					try {
						// Error dialogs use PlayBackActivity.group as their context; confirming
						// shows the play icon and stops the stream.
						Dialog alertDialog = new AlertDialog.Builder(PlayBackActivity.group).setTitle(getResources().getString(R.string.PlayBackAlarmMsgTitleError)).setMessage(getResources().getString(R.string.PlayBackError01)).setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
										setProcessStatus("4");

										if (getPlayBackThread != null) {
											stopVideo(false);
										} else {
											if (getPlayBackThread != null) {
												stopVideo(false);
											}

										}

									}
								}).create();
						alertDialog.show();
					} catch (Exception w) {
					}
					break;
				case 4:
					try {
						// The positive button retries: it stops, waits one second on the UI
						// thread, then calls playBack from currPlayTime; cancel only stops.
						Dialog alertDialog = new AlertDialog.Builder(PlayBackActivity.group).setTitle(getResources().getString(R.string.PlayBackAlarmMsgTitleError)).setMessage(getResources().getString(R.string.PlayBackError02)).setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
										setProcessStatus("4");

										if (getPlayBackThread != null) {
											stopVideo(false);
											try {
												Thread.sleep(1000);
											} catch (Exception e) {

											}

											playBack();
										} else {
											if (getPlayBackThread != null) {
												stopVideo(false);
											}

										}

									}
								}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
										setProcessStatus("4");

										if (getPlayBackThread != null) {
											stopVideo(false);

										} else {
											if (getPlayBackThread != null) {
												stopVideo(false);
											}

										}
									}
								}).create();

						alertDialog.show();

					} catch (Exception w) {
					}
					break;

				case 5: // 播放結束
					// End of segment: the bar goes to 100, the label shows end/end, and the resume
					// point returns to the start so the next play begins from there.
					seekBar.setProgress(100);

					setProcessStatus("4");
					setTotalTime(playBack_EndTime, playBack_EndTime);
					btnStatus = "S";
					ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
					stopVideo(false);
					currPlayTime = playBack_StartTime;
					break;
				case 6:

					// obj is {width, height} or {width, height, 1}; a third element of 1 selects
					// the H.265 decoder and anything else H.264. A decoder is made first if none
					// exists.
					if (mDecoder == null) {
						SurfaceHolder holder = sfv_Video_pb.getHolder();
						int width = sfv_Video_pb.getWidth();
						int height = sfv_Video_pb.getHeight();
						mDecoder = new MediaDecoder(holder, PlayBackVideoActivity.this, width, height);
					}
					int[] wh = (int[]) msg.obj;

					if (wh.length == 3 && wh[2] == 1)
						mDecoder.createDecoderH265(wh[0], wh[1]);
					else
						mDecoder.createDecoder(wh[0], wh[1]);

					break;
				case 7:
					// Playback gave nothing to show: stop, restore the placeholder and tell the
					// user; the spinner is hidden when the dialog is confirmed.
					stopVideo(true);
					Dialog alertDialogP = new AlertDialog.Builder(PlayBackActivity.group).setTitle(getResources().getString(R.string.Alert_Title_Msg)).setMessage(getResources().getString(R.string.PlayBackPlayProgressMsg02)).setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progBar.setVisibility(View.GONE);
								}
							}).create();
					alertDialogP.show();
					break;
				case 8:
					// obj is "1", "2" or "3" for GONE, INVISIBLE and VISIBLE; the blink timer
					// alternates 2 and 3.
					int labelState = Integer.valueOf((String) msg.obj);
					switch (labelState) {
						case 1:
							tvRec.setVisibility(View.GONE);
							break;
						case 2:
							tvRec.setVisibility(View.INVISIBLE);
							break;
						case 3:
							tvRec.setVisibility(View.VISIBLE);
							break;
					}
					break;
				case 10:
					Log.d("TAG", "10");
					// First picture arrived: hide the spinner and remove the placeholder so the
					// surface shows the video.
					progBar.setVisibility(View.GONE);
					sfv_Video_pb.setBackground(null);
					break;
				case 11:
					if (tvRec != null) {
						tvRec.setVisibility(View.GONE);
					}
					isRecode = false;
					break;
				case 15:
					// Sent by VideoThread each time a frame decodes with result 0, so the status
					// keeps saying playing.
					progBar.setVisibility(View.GONE);
					sfv_Video_pb.setBackground(null);

					setProcessStatus("3");
					break;

				case 16:
					// VideoThread finished on its own: isPlayEnd makes the next play press restart
					// the file from zero, and the bar is filled to its max.
					isPlayEnd = true;
					progBar.setVisibility(View.GONE);
					isSetPlay = false;
					setProcessStatus("4");
					btnStatus = "S";
					ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));

					seekBar.setProgress(seekBar.getMax());
					break;

				case 17:
					// Sent every 100 ms while VideoThread is paused.
					setProcessStatus("4");
					break;

				case 19://setprogress
					try {
						// obj is an Integer number of seconds from VideoThread, offset already
						// included.
						int offsetTime = (int) msg.obj;
						seekBar.setProgress(offsetTime);
					} catch (Exception e) {
					}

					break;
			}
		}
	};

	/**
	 * Toggles recording according to isRecode and sets the button image to match.
	 */
	private void setRecode() {
		if (isRecode) {
			ibtn_Recode.setImageResource(R.drawable.live_record);
			stopRecord();
		} else {
			ibtn_Recode.setImageResource(R.drawable.live_record_recording);
			startRecord();
		}
	}

	private View.OnClickListener iBtn_RecordOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recording needs the same permissions as onResume; when one is missing it is
			// requested through Table_Flow.table_Flow, and the user must press again after
			// granting. Below API 23 it proceeds directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				try {
					if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						setRecode();
					} else {
						ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO}, 103);
					}
				} catch (Exception e1) {

				}
			} else if (Build.VERSION.SDK_INT >= 23) {
				try {

					if (ContextCompat.checkSelfPermission(Table_Flow.table_Flow, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
					} else {
						setRecode();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setRecode();
			}


		}
	};

	//鎖定鍵
	private View.OnClickListener iBtn_LockOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};


	private View.OnTouchListener iBtnTouchListenerfocolor_Lock = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibtn_Lock.setImageResource(R.drawable.autolock_dow);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ibtn_Lock.setImageResource(R.drawable.autolock_up);
				Log.i("log", "action_up");
			}
			// Returning false lets the click listener still receive the touch after the image
			// swap.
			return false;
		}
	};

	/**
	 * Row views cached as each row's tag; getView, onScroll and the icon click all cast tags back
	 * to this.
	 */
	public final class ViewHolder {
		public TextView sData;
		public ImageView iv_image;
	}

	private ArrayAdapter<String> listAdapter;
	private GetDownloadThread downloadThread;
	private String strStartTime;
	private String strEndTime;
	private String sTodayData;
	private GetPBListThread loadDocThread = null;
	private ProgressDialog progdialog = null;
	private connectToDevice conTD;

	/**
	 * Clears the rows, shows a spinner and asks GetPBListThread for segments over a range wide
	 * enough to cover everything, on port 80 and channel 1 with the default account. Its result
	 * arrives as message 1 on handler, which falls back to the file list when no segment comes
	 * back.
	 */
	private void getPBList() {
		try {
			playBackDataList.clear();
			adapter.notifyDataSetChanged();

			strStartTime = "1970-01-01T00:00:00Z";
			strEndTime = "2100-01-01T00:00:00Z";
			progdialog = new ProgressDialog(PlayBackActivity.group);
			progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progdialog.setMessage(PlayBackActivity.group.getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
			progdialog.setCanceledOnTouchOutside(false);
			progdialog.show();
			loadDocThread = new GetPBListThread(strStartTime, strEndTime, Table_Flow.DEVICE_IP, String.valueOf(80), String.valueOf(1), Util.ACCOUNT, Util.PASSWORD, handler, this);
			loadDocThread.start();
		} catch (Exception e) {
			Log.d("TAG", "getPBList err");
		}
	}

	private void setTodayData() {
		try {
			final SimpleDateFormat ff = new SimpleDateFormat();
			ff.applyPattern("yyyy-MM-dd");
			java.util.Date dd = new java.util.Date();
			sTodayData = ff.format(dd);

		} catch (Exception e) {
			Log.d("TAG", "setTodayData err");
		}

	}

	/**
	 * getView builds rows itself from PlayBackActivity.playBackDataList, reusing convertView and
	 * its ViewHolder, and gives each row icon a download click handler.
	 */
	public class MySimpleAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;

		public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.device_list_child, null);
				holder.sData = (TextView) convertView.findViewById(R.id.tv_data);
				holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> item = PlayBackActivity.playBackDataList.get(position);

			String sData;
			// File rows show the file name without its .ch1.mp4 ending; segment rows show START ~
			// END, the same text later kept in playFileName.
			if (isFileType) {
				sData = item.get("FILE_NAME").replaceFirst(".ch1.mp4", "");
			} else {
				sData = item.get("STARTTIME") + " ~ " + item.get("ENDTIME");

				String Channl = String.valueOf(Integer.valueOf(item.get("CHANNEL")));
			}

			holder.sData.setText(sData);
			Log.d("TAG", "Tag  position = " + position);

			// The position is copied into myPosition when the listener is made; a recycled view
			// gets a new listener on its next bind, so the copy stays current.
			holder.iv_image.setOnClickListener(new View.OnClickListener() {
				int myPosition = position;

				@Override
				public void onClick(View v) {
					Log.d("TAG", "");
					// Starting a download stops playback first and shows the stopped state.
					if (btnStatus.equals("P")) {
						btnStatus = "S";
						ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
						setProcessStatus("4");
					}
					progBar.setVisibility(View.GONE);
					stopVideo(false);

					boolean isPermissionOk;
					// Same permission checks as onResume; without them no download dialog opens.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						if (PlayBackVideoActivity.this.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED && PlayBackVideoActivity.this.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
								&& PlayBackVideoActivity.this.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							isPermissionOk = true;
						} else {
							if (Table_Flow.isShowPermissions_SaveTap) {
								ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO}, 103);
								Table_Flow.isShowPermissions_SaveTap = false;
							} else {
								Toast.makeText(PlayBackVideoActivity.this, getResources().getString(R.string.permission_WRITE_EXTERNAL_STORAGE),
										Toast.LENGTH_LONG).show();
							}
							isPermissionOk = false;
						}
					} else if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(Table_Flow.table_Flow, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						isPermissionOk = true;
					} else {
						// 有些权限被拒绝
						if (Table_Flow.isShowPermissions_SaveTap) {
							ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
							Table_Flow.isShowPermissions_SaveTap = false;
						} else {
							Toast.makeText(PlayBackVideoActivity.this, getResources().getString(R.string.permission_WRITE_EXTERNAL_STORAGE),
									Toast.LENGTH_LONG).show();
						}
						isPermissionOk = false;
					}

					if (isPermissionOk) {
						try {
							// Resets every visible icon, then marks the clicked one, the same
							// marking that onScroll repeats.
							for (int i = 0; i < lv_PBData.getChildCount(); i++) {
								View view = lv_PBData.getChildAt(i);
								if (view != null) {
									ViewHolder tag = (ViewHolder) view.getTag();
									tag.iv_image.setImageResource(R.drawable.download_up);
								}
							}
							((ImageView) v).setImageResource(R.drawable.download_down);
							HashMap<String, String> item = playBackDataList.get(myPosition);
							selectPosition = myPosition;
							if (isFileType) {
								playFileName = item.get("FILE_NAME");
								// Channel 1 is the default; picking the second list item sets
								// channel 2. Confirming goes on to selectDownType.
								downloadCH = 1;
								AlertDialog.Builder ad = new AlertDialog.Builder(PlayBackActivity.group);

								ad.setTitle(getResources().getString(R.string.select_downCH));
								ad.setSingleChoiceItems(PlayBackActivity.group.getResources().getStringArray(R.array.tap_ch), 0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 1)
											downloadCH = 2;
										else
											downloadCH = 1;

									}
								});
								ad.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										selectDownType();
									}
								});
								ad.setNegativeButton(getResources().getString(R.string.cancel), null);
								ad.create().show();


							} else {
								// Segment downloads keep START ~ END, 41 characters, which the
								// time picker later slices at fixed offsets.
								playFileName = item.get("STARTTIME") + " ~ " + item.get("ENDTIME");
								recIDDownload = item.get("ID");
								downloadCH = 1;
								AlertDialog.Builder ad = new AlertDialog.Builder(PlayBackActivity.group);

								ad.setTitle(getResources().getString(R.string.select_downCH));
								ad.setSingleChoiceItems(PlayBackActivity.group.getResources().getStringArray(R.array.tap_ch), 0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 1)
											downloadCH = 2;
										else
											downloadCH = 1;

									}
								});
								ad.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showSelectTime();
									}
								});
								ad.setNegativeButton(getResources().getString(R.string.cancel), null);
								ad.create().show();

							}
						} catch (Exception e) {
						}
					}
				}
			});
			return convertView;
		}
	}

	final int iProgressMax = 100;
	ProgressDialog progressDialog = null;
	/**
	 * Receives progress and results from GetDownloadThread for segment downloads.
	 */
	private Handler Msg01HandlerDownload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3:
					if (progressDialog != null) {
						// obj is a String count of percent steps to add, applied one step at a
						// time.
						int value = Integer.parseInt((String) msg.obj);
						for (int i = 0; i < value; i++) {
							progressDialog.incrementProgressBy(1);
						}
					}
					break;
				case 4:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
					// Switches from the percent bar to a spinner; dismissing that spinner deletes
					// the temporary download files.
					progdialog = new ProgressDialog(PlayBackActivity.group);
					progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progdialog.setCancelable(false);
					progdialog.setMessage(PlayBackActivity.group.getResources().getText(R.string.downloading).toString());
					progdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Util.deleteDownloadTmpFile();
						}
					});
					progdialog.show();
					break;
				case 5:
					// Failure: stop the thread, close both dialogs, release the wake lock taken in
					// setDown and delete the temporary files.
					if (downloadThread != null) {
						// 中斷目前下載
						downloadThread.setRunning(false);
						try {
							Thread.sleep(300);
							downloadThread.interrupt();
							downloadThread = null;
						} catch (Exception e) {
							downloadThread = null;
						}
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
					Toast.makeText(PlayBackActivity.group, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
					if (mWakeLock.isHeld())
						mWakeLock.release();
					Util.deleteDownloadTmpFile();
					break;
				case 6:
					if (progressDialog != null) {
						progressDialog.setProgress(0);
					}
					break;
				case 7:
					// Stops the download and shows the Download07 message, whose confirm deletes
					// the temporary files; the wake lock is released.
					if (progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
					if (downloadThread != null) {
						// 中斷目前下載
						downloadThread.setRunning(false);
						try {
							Thread.sleep(300);
							downloadThread.interrupt();
							downloadThread = null;
						} catch (Exception e) {
							downloadThread = null;
						}
					}
					Dialog alertDialog = new AlertDialog.Builder(PlayBackActivity.group).setCancelable(false).setTitle(PlayBackActivity.group.getResources().getString(R.string.Alert_Title_Msg)).setMessage(PlayBackActivity.group.getResources().getString(R.string.Download07))
							.setPositiveButton(PlayBackActivity.group.getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Util.deleteDownloadTmpFile();
								}
							}).create();
					alertDialog.show();
					if (mWakeLock.isHeld())
						mWakeLock.release();
					break;
			}

		}
	};

	private int downloadCH = 1;
	private String recIDDownload = "";
	/**
	 * Channel 2 replaces every ch1 in the name with ch2. The size comes from fileSizeList, filled
	 * from the device file list, and an unknown name leaves 0. Playback stops before
	 * VideoDownThread starts, and the dialog's cancel stops both that thread and its Getfmp4File.
	 */
	private void downloadFile(String fileName, boolean isBigStream, boolean isStopRecord) {
		try {
			String dName = downloadCH == 2 ? fileName.replace("ch1", "ch2") : fileName;
			int fileSize = 0;
			try {
				fileSize = Integer.valueOf(fileSizeList.get(dName));
			} catch (Exception e) {
			}
			Log.d("fileSize", "fileSize = " + fileSize);
			seekBar.setProgress(0);
			stopVideo(true);
			VideoDownThread videoDownThread = new VideoDownThread(dName, isBigStream, fileSize, isStopRecord);
			videoDownThread.start();
			progressDialog = new ProgressDialog(PlayBackActivity.group);
			progressDialog.setMax(iProgressMax);
			progressDialog.setCancelable(false);
			progressDialog.setIcon(null);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.Download03));
			progressDialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (videoDownThread != null) {
						videoDownThread.stopDownload();
						if (getfmp4File != null)
							getfmp4File.stop();
						try {
							Thread.sleep(500);
							videoDownThread.interrupt();
						} catch (Exception e) {

						}
					}
					Util.deleteDownloadTmpFile();
				}
			});
			progressDialog.show();
			progressDialog.setProgress(0);
		} catch (Exception e) {

		}

	}

	/**
	 * Free space is counted in whole megabytes: 100000 free blocks of 4096 bytes is 409600000
	 * bytes, 390 after the two integer divisions, which passes the 300 limit. Unmounted storage,
	 * or 300 MB or less, shows a toast and returns false.
	 */
	private boolean checkSDCardCapacity() {
		boolean isExistsSDCard = false;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			isExistsSDCard = true;
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			double freeSize = Math.round(((availableBlocks * blockSize) / 1024) / 1024);
			Log.i("TAG", "SDd卡可用容量:" + freeSize);

			if (freeSize > 300.0) {
				isExistsSDCard = true;
			} else {
				Toast.makeText(PlayBackActivity.group, PlayBackActivity.group.getResources().getString(R.string.Download06), Toast.LENGTH_LONG).show();
				isExistsSDCard = false;
			}
		} else {
			Toast.makeText(PlayBackActivity.group, PlayBackActivity.group.getResources().getString(R.string.Download05), Toast.LENGTH_LONG).show();
		}
		return isExistsSDCard;
	}

	/**
	 * Asks the device for its file list through connectToDevice; the JSON reply arrives as message
	 * 12 on handler.
	 */
	private void getDFileName() {
		try {

			conTD = new connectToDevice(handler, this, 0);
			conTD.start();
		} catch (Exception e) {
			Log.d("TAG", "getDFileName err");
		}
	}

	ArrayList<HashMap<String, Object>> aryPlayBackDataList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Builds the chosen window as date+HH:mm:ss on both ends from downloadeDate, downloadsTime and
	 * downloadeTime, which the time picker set. It then checks storage and replaces any running
	 * download with a new GetDownloadThread on channel downloadCH - 1.
	 */
	private void setDown() {
		try {
			Util.deleteDownloadTmpFile();
			String ip = Table_Flow.DEVICE_IP;
			String port = String.valueOf(80);
			if (!ip.equals("") && !ip.equals(null) && !Table_Flow.DEVICE_IP.equals("0.0.0.0")) {
				String dDate = downloadeDate;
				String sTime = dDate + "+" + downloadsTime;
				String eTime = dDate + "+" + downloadeTime;
				if (checkSDCardCapacity()) {
					long dSTime = 0, dETime = 0;
					final SimpleDateFormat f = new SimpleDateFormat();
					f.applyPattern("yyyy-MM-dd+HH:mm:ss");
					try {
						Date startTime = f.parse(sTime);
						dSTime = startTime.getTime();
						Date endTime = f.parse(eTime);
						dETime = endTime.getTime();
					} catch (Exception w) {
					}
					if (ip.length() != 0 && port.length() != 0) {
						if (downloadThread != null) {
							// 中斷目前下載
							downloadThread.setRunning(false);
							try {
								Thread.sleep(300);
								downloadThread.interrupt();
								downloadThread = null;
							} catch (Exception e) {
								downloadThread = null;
							}
						}

						// Progress and results come back on Msg01HandlerDownload; the wake lock
						// keeps the screen on until that handler releases it.
						downloadThread = new GetDownloadThread(PlayBackActivity.group, ip, port, Util.ACCOUNT, Util.PASSWORD, String.valueOf(downloadCH-1), sTime, eTime, Msg01HandlerDownload, false, recIDDownload);

						downloadThread.start();

						progressDialog = new ProgressDialog(PlayBackActivity.group);
						progressDialog.setMax(iProgressMax);
						progressDialog.setCancelable(false);
						progressDialog.setIcon(null);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setTitle(PlayBackActivity.group.getResources().getString(R.string.Download03));
						progressDialog.setButton(PlayBackActivity.group.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (downloadThread != null) {
									// 中斷目前下載
									downloadThread.setRunning(false);
									try {
										Thread.sleep(500);
										downloadThread.interrupt();
										downloadThread = null;
									} catch (Exception e) {
									}
								}

								Util.deleteDownloadTmpFile();
							}
						});
						progressDialog.show();
						progressDialog.setProgress(0);
						if (!mWakeLock.isHeld()) {
							mWakeLock.acquire();
						}
					} else {

						Toast.makeText(PlayBackActivity.group, getResources().getString(R.string.Download08), Toast.LENGTH_LONG).show();

					}
				}
			} else {
				Toast.makeText(PlayBackActivity.group, PlayBackActivity.group.getResources().getString(R.string.PlayBackPlayProgressMsg01), Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
		}
	}

	int selectPosition = -1;
	/**
	 * Receives list results: message 1 from GetPBListThread, 12 from connectToDevice and 20 from
	 * getModel.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					try {
						aryPlayBackDataList = (ArrayList<HashMap<String, Object>>) msg.obj;
						// A non-empty segment list switches to segment mode with a 0 to 100 bar.
						// Each row gets the device address, port 80, the default account and
						// channel 1, and its BeginTime and EndTime come from the UTC fields that
						// playBack sends.
						if (aryPlayBackDataList.size() > 0) {
							seekBar.setMax(100);
							isFileType = false;

							if (progdialog != null) {
								progdialog.dismiss();
								progdialog = null;
							}
							PlayBackActivity.playBackDataList.clear();
							for (int i = 0; i < aryPlayBackDataList.size(); i++) {
								HashMap<String, Object> item = aryPlayBackDataList.get(i);
								HashMap<String, String> item2 = new HashMap<String, String>();
								item2.put("STARTTIME", (String) item.get("START"));
								item2.put("ENDTIME", (String) item.get("END"));
								item2.put("ID", (String) item.get("ID"));

								item2.put("IPADDRESS", Table_Flow.DEVICE_IP);
								item2.put("STREAMPORT", String.valueOf(80));
								item2.put("ACCOUNT", Util.ACCOUNT);
								item2.put("PASSWORD", Util.PASSWORD);
								item2.put("CHANNEL", String.valueOf(1));

								item2.put("BeginTime", (String) item.get("START_UTC"));
								item2.put("EndTime", (String) item.get("END_UTC"));
								item2.put("TYPE", "");
								PlayBackActivity.playBackDataList.add(item2);
								playBackDataList = PlayBackActivity.playBackDataList;
								adapter.notifyDataSetChanged();
							}
						} else {
							// No segments, or a failure reading them, falls back to the device
							// file list.
							getDFileName();
						}
					} catch (Exception w) {
						Log.d("TAG", "get PB List err");
						try {
							getDFileName();
						} catch (Exception e1) {

						}
					}

					if (loadDocThread != null) {
						loadDocThread = null;
					}
					if (conTD != null) {
						conTD = null;
					}
					break;
				case 12:
					if (progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}

					try {
						String result = (String) msg.obj;
						if (result != null && !result.equals("")) {
							PlayBackActivity.playBackDataList.clear();
							fileSizeList.clear();
							fileDurationList.clear();
							isFileType = true;
							// The reply must hold a filelist array of objects with fname, fsize
							// and duration; an empty array only shows a toast.
							JSONObject obj = new JSONObject(result);
							JSONArray ary = obj.getJSONArray("filelist");

							if (ary.length() > 0) {

								String res = (String) msg.obj;

								if (res != null && !res.equals("")) {
									JSONObject jsonObject = new JSONObject(res);
									JSONArray ary2 = jsonObject.getJSONArray("filelist");
									if (ary2.length() > 0) {
										String[] FileNameAry = new String[ary2.length()];
										String[] FIleSizeAry = new String[ary2.length()];
										String[] Duration = new String[ary2.length()];
										for (int i = 0; i < ary2.length(); i++) {
											JSONObject object = ary2.getJSONObject(i);
											FileNameAry[i] = object.getString("fname");
											FIleSizeAry[i] = object.getString("fsize");
											// Only the last two entries get a fallback: a duration
											// that is not a positive number becomes 180 seconds,
											// while earlier durations are kept as sent.
											if (i >= (ary2.length() - 2)) {
												String x = object.getString("duration");
												try {
													if (Integer.valueOf(x) > 0) {
														Duration[i] = x;
													} else {
														Duration[i] = String.valueOf(180);

													}
												} catch (Exception w) {
													Duration[i] = String.valueOf(180);
												}

											} else {
												Duration[i] = object.getString("duration");

											}

										}
										int mDeviceListCount = FileNameAry.length;

										aryPlayBackDataList.clear();

										if (mDeviceListCount > 0) {
											// 檢查需不需要刪除被更新
											Updated(FileNameAry);
										}

										// Rows are added in reverse reply order. Names with .ch2
										// after their first character stay out of the list but
										// still go into fileSizeList and fileDurationList, so
										// downloadFile can find the channel 2 size.
										for (int i = mDeviceListCount - 1; i >= 0; i--) {

											String sFileName = FileNameAry[i];
											String sFileSize = FIleSizeAry[i];
											String sFileDuration = Duration[i];
											HashMap<String, String> item_FURR = new HashMap<String, String>();

											item_FURR.put("FURR_FOCUS", "N");

											item_FURR.put("FILE_NAME", sFileName);
											item_FURR.put("FILE_SIZE", sFileSize);
											item_FURR.put("FILE_DURATION", sFileDuration);
											fileSizeList.put(sFileName, sFileSize);
											fileDurationList.put(sFileName, sFileDuration);
											if (sFileName.indexOf(".ch2") <= 0) {
												PlayBackActivity.playBackDataList.add(item_FURR);
											}

										}
										playBackDataList = PlayBackActivity.playBackDataList;
									}
								} else {
									aryPlayBackDataList.clear();
								}
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(PlayBackActivity.group, PlayBackActivity.group.getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(PlayBackActivity.group, PlayBackActivity.group.getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
							adapter.notifyDataSetChanged();
						}
					} catch (Exception w) {
						w.printStackTrace();
					}
					break;
				case 20:
					// obj is Y when the device model contains Util.DEVICE_TYPE_E69; that opens
					// selectDownType, otherwise the file downloads directly with isBigStream true
					// and isStopRecord false.
					String isE69 = (String) msg.obj;
					if (isE69.equals("Y") && !isFinishing()) {
						selectDownType();
					} else {
						downloadFile(playFileName, true, false);
					}
					break;

			}

			super.handleMessage(msg);
		}
	};
	AlertDialog.Builder builderE69 = null;
	/**
	 * Download window read by setDown; the time picker sets these before it calls setDown.
	 */
	String downloadsTime = "00:00:00";
	String downloadeTime = "00:00:00";
	String downloadeDate = "1970-01-01";

	/**
	 * playFileName is START ~ END with 19-character times, so the start date and time sit at 0 to
	 * 10 and 11 to 19, and the end's at 22 to 32 and 33 to 41. The picked hour and minute become a
	 * one-minute window, hh:mm:00 to hh:mm:59, kept only when Util.compareTime or Util.compareDate
	 * places it inside the segment.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerEnd = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String temp = playFileName;
			String h = String.valueOf(hourOfDay);
			String m = String.valueOf(minute);
			try {
				String sDate = temp.substring(0, 10);
				String eDate = temp.substring(22, 32);
				String sTime = temp.substring(11, 19);
				String eTime = temp.substring(33, 41);
				downloadeDate = temp.substring(0, 10);
				boolean chkTime = true;
				boolean isSameDay = true;
				// 選取的時間是否落在起始日
				boolean isStartDay = true;
				// Pads to two digits, so 9 and 5 become 09:05 and the window 09:05:00 to 09:05:59.
				if (h.length() == 1) {
					h = "0" + h;
				}
				if (m.length() == 1) {
					m = "0" + m;
				}
				String STime = h + ":" + m + ":00";
				String ETime = h + ":" + m + ":59";
				String STimeDate = sDate + " " + STime;
				String ETimeDate = sDate + " " + ETime;
				String ETimeDate2 = eDate + " " + STime;
				// A segment that crosses midnight is checked against each day separately; when the
				// minute falls on the end date, downloadeDate moves to it and isStartDay becomes
				// false.
				if (!sDate.equals(eDate)) {
					isSameDay = false;

					String segmentStartDate = temp.substring(0, 19);
					String ETimeDate3 = sDate + " 23:59:59";
					String STimeDate2 = eDate + " 00:00:00";
					String segmentEndDate = temp.substring(22, 41);

					if (Util.compareDate(STimeDate, segmentStartDate) == true && Util.compareDate(ETimeDate3, ETimeDate) == true) {
						downloadsTime = STime;
						chkTime = true;
					} else if (Util.compareDate(ETimeDate2, STimeDate2) == true && Util.compareDate(segmentEndDate, ETimeDate2) == true) {
						downloadsTime = STime;
						downloadeDate = eDate;
						isStartDay = false;
						chkTime = true;
					} else if (temp.substring(11, 16).equals(h + ":" + m)) {
						if (Util.compareDate(ETimeDate3, ETimeDate) == true) {
							downloadsTime = sTime;
							chkTime = true;
						} else {
							Log.d("TAG", "");
							chkTime = false;
						}

					} else {
						Log.d("TAG", "");
						chkTime = false;
					}

				} else {
					if (Util.compareTime(STime, sTime) && Util.compareTime(eTime, STime)) {
						downloadsTime = STime;
						chkTime = true;
					} else if (temp.substring(11, 16).equals(h + ":" + m)) {
						downloadsTime = sTime;
						chkTime = true;
					} else {

						// Only the same-day case tells the user the minute is out of range; the
						// cross-day case just does nothing.
						Toast.makeText(PlayBackActivity.group, PlayBackActivity.group.getResources().getString(R.string.outTime), Toast.LENGTH_LONG).show();
						chkTime = false;
					}

				}
				// The end is hh:mm:59 when that still lies inside the segment, or before midnight
				// on the start day; if the minute is the segment's last, the segment's own end
				// second is used.
				if (chkTime) {
					if (isSameDay) {
						if (Util.compareTime(eTime, ETime))
							downloadeTime = ETime;
						else if (temp.substring(33, 38).equals(h + ":" + m))
							downloadeTime = eTime;
					} else {
						if (!isStartDay && Util.compareTime(eTime, ETime)) {
							downloadeTime = ETime;
						} else if (isStartDay && Util.compareTime("23:59:59", ETime)) {
							downloadeTime = ETime;
						} else if (temp.substring(33, 38).equals(h + ":" + m))
							downloadeTime = eTime;
					}

					setDown();
				}

			} catch (Exception w) {

			}

		}
	};
	/**
	 * Offers two download types. The first asks for confirmation and then downloads with
	 * isStopRecord true, so VideoDownThread asks the device to stop recording first and turns it
	 * back on after fetching. Both choices pass isBigStream true.
	 */
	private void selectDownType() {
		final String dtH = getResources().getString(R.string.File_download_Type_H);
		final String dtG = getResources().getString(R.string.File_download_Type_G);
		final String[] downTypeMenu = { dtH, dtG, };
		builderE69 = new AlertDialog.Builder(getParent());
		builderE69.setTitle(getResources().getString(R.string.File_download_Mode));
		builderE69.setItems(downTypeMenu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (downTypeMenu[which].equals(dtH)) {
					new AlertDialog.Builder(getParent())
							.setCancelable(false)
							.setTitle(getResources().getString(R.string.Alert_Title_Msg))
							.setMessage(getResources().getString(R.string.DownloadTypeH))
							.setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									downloadFile(playFileName, true, true);
								}
							}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
				} else {
					downloadFile(playFileName, true, false);
				}
			}
		});
		builderE69.create();
		builderE69.show();
	}

	/**
	 * Keyed by device file name, for ch1 and ch2 entries alike, and filled from message 12.
	 */
	Map<String, String> fileSizeList = new HashMap<String, String>();
	Map<String, String> fileDurationList = new HashMap<String, String>();
	boolean isFileType = false;
	String playFileName = "";
	private String clickFileName = "";
	private int playFileSize = -1;
	private int playFileDuration = -1;
	private boolean isPlayEnd = false;
	/**
	 * True from the start of a seek bar drag until the release restarts playback.
	 */
	boolean isRestBarShowTime = false;
	public void initPBCH() {

		selectCH = 1;

	}

	private ImageButton ibtncycle;
	private int selectCH = 1;
	/**
	 * Switches between channels 1 and 2 and restarts: segment mode sends the choice as the channel
	 * index, and file mode swaps ch1 for ch2 in the file name.
	 */
	private View.OnClickListener iBtn_CycleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			stopVideo(false);
			if (selectCH == 1) {
				selectCH = 2;
			} else {
				selectCH = 1;
			}
			playBack();
		}
	};

	/**
	 * Opens a 24-hour picker preset to the segment's start hour and minute and titled with its
	 * start and end HH:mm; a malformed playFileName throws and nothing opens.
	 */
	private void showSelectTime() {

		try {
			String temp = playFileName;
			TimePickerDialog timePickerDialogE = new TimePickerDialog(PlayBackActivity.group, mTimeSetListenerEnd, Integer.valueOf(temp.substring(11, 13)), Integer.valueOf(temp.substring(14, 16)), true);
			timePickerDialogE.setTitle(temp.substring(11, 16) + " ~ " + temp.substring(33, 38));
			timePickerDialogE.setMessage(null);
			timePickerDialogE.setIcon(android.R.drawable.ic_dialog_info);
			timePickerDialogE.setCancelable(false);
			timePickerDialogE.show();
		} catch (Exception w) {

		}

	}
	String downloadFileName = "";
	/**
	 * running is cleared by stopVideo and checked by the decode loop; Pause is flipped by the play
	 * button. The ranged constructor adds start and end seconds to the request and offsets the
	 * reported progress by the start second.
	 */
	public class VideoThread extends Thread {
		String fileName = "";
		boolean running = false;
		boolean Pause = false;
		boolean isSelectStart = false;
		String Ssec = "";
		String Esec = "";
		int offsetTime = 0;

		public VideoThread(String url) {
			this.fileName = url;
			if (selectCH == 2) {
				fileName = fileName.replace("ch1", "ch2");
			}
			isSelectStart = false;
		}

		public VideoThread(String url, String ssec, String esec) {
			this.fileName = url;
			if (selectCH == 2) {
				fileName = fileName.replace("ch1", "ch2");
			}
			Ssec = ssec;
			Esec = esec;
			isSelectStart = true;
			offsetTime = Integer.valueOf(ssec);
		}

		public void setIsRun(boolean isRun) {
			this.running = isRun;
		}

		public void setPause(boolean isPause) {
			this.Pause = isPause;
		}

		public boolean getPause() {
			return this.Pause;
		}

		@Override
		public void run() {
			// A decoder left from an earlier player is released after 500 ms and a new one sized
			// to the surface is made, so each file starts on a fresh decoder.
			try {
				if (mDecoder != null) {
					Thread.sleep(500);
					mDecoder.release();
					mDecoder = null;
				}
			} catch (Exception e) {
				Log.d("TAG", "mDecoder err");
			}
			if (mDecoder == null) {
				SurfaceHolder holder = sfv_Video_pb.getHolder();
				int width2 = sfv_Video_pb.getWidth();
				int height2 = sfv_Video_pb.getHeight();
				mDecoder = new MediaDecoder(holder, PlayBackVideoActivity.this, width2, height2);
			}
			try {

				// The request goes to the device's HTTP file CGI on port 80, with the default
				// account and password in the URL, for the named file in its dcim folder; the
				// ranged form adds start and end seconds and channel 1.
				String url = "http://" + Util.ACCOUNT + ":" + Util.PASSWORD + "@" + Table_Flow.DEVICE_IP + ":80/sdget.cgi?fn=mmc/dcim/" + fileName;
				if (isSelectStart)
					url += "&startsec=" + Ssec + "&endsec=" + Esec + "&channel=1";
				ffmpeg_tsToh264(url, true);

			} catch (Exception w) {
				w.printStackTrace();
			}

			try {
				// A thread that stopVideo has let go leaves the decoder to the one that replaced it.
				if (mDecoder != null && videoThread == this) {
					mDecoder.release();
					mDecoder = null;
				}
			} catch (Exception e) {
				Log.d("TAG", "mDecoder err");
			}

			Log.e("TAG", "VideoThread End ~~");
			// running still true means the file ended by itself rather than through stopVideo, so
			// only then is message 16 sent.
			if (running) {
				Message msg = new Message();
				msg.what = 16;
				Msg01Handler.sendMessage(msg);
			}

		}

		/**
		 * Opens url with FFmpeg and plays it until the input ends or running is cleared. Video
		 * packets go through the mp4toannexb filter into mDecoder, paced by the stream's frame
		 * rate, and audio packets are decoded and written to an AudioTrack. With deletefile false,
		 * audio is skipped. Returns false when the input cannot be opened, or when a decode fails
		 * on a downfile.ts url.
		 */
		private boolean ffmpeg_tsToh264(String url, boolean deletefile) {
			boolean isOk = true;
			boolean isGot_pic = false;
			org.bytedeco.ffmpeg.avcodec.AVBitStreamFilterContext bsfc1 = avcodec.av_bitstream_filter_init("h264_mp4toannexb");

			org.bytedeco.ffmpeg.avcodec.AVPacket packet = new org.bytedeco.ffmpeg.avcodec.AVPacket();
			org.bytedeco.ffmpeg.avformat.AVFormatContext input_fmtctx = avformat.avformat_alloc_context();
			avformat.av_register_all();
			if (avformat.avformat_open_input(input_fmtctx, url, (org.bytedeco.ffmpeg.avformat.AVInputFormat) null, (org.bytedeco.ffmpeg.avutil.AVDictionary) null) != 0) {
				Log.i("TAG", "avformat_open_input error!");
				isOk = false;
				return isOk;
			}
			if (avformat.avformat_find_stream_info(input_fmtctx, (org.bytedeco.ffmpeg.avutil.AVDictionary) null) < 0) {
				Log.i("TAG", "avformat_find_stream_info error!");
			}
			avformat.av_dump_format(input_fmtctx, 0, url, 0);
			// 視訊、音訊 通道
			int video_steamIndex = -1;
			int audio_steamIndex = -1;

			// Every stream is scanned, so if several share a type the last one wins.
			for (int i = 0; i < input_fmtctx.nb_streams(); i++) {
				Log.i("TAG", "input_fmtctx.streams(i).codec().codec_type():" + input_fmtctx.streams(i).codec().codec_type());
				if (input_fmtctx.streams(i).codec().codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
					video_steamIndex = i;
				} else if (input_fmtctx.streams(i).codec().codec_type() == avutil.AVMEDIA_TYPE_AUDIO) {
					audio_steamIndex = i;

				}
			}

			avcodec.av_init_packet(packet);
			packet.data((BytePointer) null);
			packet.size(0);

			AudioTrack audio_track = null;
			nativefaadAudio AACDecoder = null;
			G711UCodec adp = null;
			long nowtime = 0;
			boolean isAAC = false;

			int videowidth = 0, videoHeight = 0;
			while (running) {
				try {
					// mDecoder can be released and cleared elsewhere; a new one is then made here,
					// and isGot_pic is reset so decoding waits for the next SPS.
					if (mDecoder == null) {
						SurfaceHolder holder = sfv_Video_pb.getHolder();
						int width2 = sfv_Video_pb.getWidth();
						int height2 = sfv_Video_pb.getHeight();
						mDecoder = new MediaDecoder(holder, PlayBackVideoActivity.this, width2, height2);
						isGot_pic = false;
					}

					// A negative result, whether end of input or an error, ends the loop.
					int ret = avformat.av_read_frame(input_fmtctx, packet);
					if (ret < 0) {
						Log.i("TAG", "av_read_frame < 0");
						break;
					}

					org.bytedeco.ffmpeg.avformat.AVStream p_stream = input_fmtctx.streams(packet.stream_index());

					long dur = packet.duration();
					long dur2 = p_stream.duration();
					double dd2 = avutil.av_q2d(p_stream.time_base()); // TimeBase

					// Packets from neither chosen stream are skipped; the finally block below
					// still frees them.
					if (packet.stream_index() != video_steamIndex) {
						if (packet.stream_index() != audio_steamIndex) {
							continue;
						}

						packet.pos(-1);

						BytePointer audioData = packet.data();
						int dataSize = packet.size();
						byte[] buf = new byte[dataSize];
						audioData.get(buf);

						// 加上 ADTS 標頭
						org.bytedeco.ffmpeg.avformat.AVStream stream = input_fmtctx.streams(audio_steamIndex);
						byte[] aacStreamByte = new byte[7];
						int chanCfg = stream.codec().channels();
						int samplingFrequencyIndex = get_sr_index(stream.codec().sample_rate());
						// The 7-byte ADTS header carries the frame length including itself, split
						// over bytes 3 to 5. A 300-byte payload gives 307, so byte 3 gets 307 >>
						// 11 = 0 in its low bits, byte 4 gets (307 & 0x7FF) >> 3 = 38, and byte 5
						// gets (307 & 7) << 5 = 96 plus 0x1F, which is 127.
						int ADTSLen = aacStreamByte.length + dataSize;
						aacStreamByte[0] = (byte) 0xFF;
						aacStreamByte[1] = (byte) 0xF1;
						// Profile, the sampling index from get_sr_index and the channel count come
						// from the stream's codec context.
						aacStreamByte[2] = (byte) (((stream.codec().profile()) << 6) + (samplingFrequencyIndex << 2) + (chanCfg >> 2));
						aacStreamByte[3] = (byte) (((chanCfg & 3) << 6) + (ADTSLen >> 11));
						aacStreamByte[4] = (byte) ((ADTSLen & 0x7FF) >> 3);
						aacStreamByte[5] = (byte) (((ADTSLen & 7) << 5) + 0x1F);
						aacStreamByte[6] = (byte) 0xFC;
						byte[] mergeaacStream = new byte[ADTSLen];
						System.arraycopy(aacStreamByte, 0, mergeaacStream, 0, aacStreamByte.length);
						System.arraycopy(buf, 0, mergeaacStream, aacStreamByte.length, dataSize);
						String codecName = avcodec.avcodec_get_name(stream.codec().codec_id()).getString();

						if (!deletefile) {
							continue;
						}

						// The audio path is chosen per packet until AAC is seen. A codec named aac
						// opens a 16000 Hz track and uses the faad decoder below; anything else is
						// decoded as G.711 into shorts for an 8000 Hz track, and the packet ends
						// there.
						if (!isAAC) {
							if (codecName.equals("aac"))
								isAAC = true;
							if (isAAC) {
								if (audio_track == null) {
									int audio_track_size = AudioTrack.getMinBufferSize(16000, 3, 2);
									audio_track = new AudioTrack(3, 16000, 3, 2, audio_track_size * 4, 1);
									audio_track.setStereoVolume(3.0f, 3.0f);
									audio_track.play();
									Log.i("TAG", "004 PB ffmpeg_tsToh264 AAC audio_track_size:" + audio_track_size);
								}
							} else {
								if (adp == null) {
									adp = new G711UCodec();
								}
								if (audio_track == null) {
									int audio_track_size = AudioTrack.getMinBufferSize(8000, 2, 2);
									audio_track = new AudioTrack(3, 8000, 2, 2, audio_track_size * 2, 1);
									audio_track.setStereoVolume(1.0f, 1.0f);
									audio_track.play();
									Log.i("TAG", "0041 PB ffmpeg_tsToh264 G711 audio_track_size:" + audio_track_size);
								}
								if (adp != null) {
									short[] shortbuf = new short[dataSize];
									adp.decode(shortbuf, buf, dataSize, 0);
									audio_track.write(shortbuf, 0, dataSize);
								}
								continue;
							}
						}

						if (AACDecoder == null) {
							AACDecoder = new nativefaadAudio();
							// If the decoder cannot start from this first framed packet, AAC is
							// turned off and later packets go back through the selection above.
							if (AACDecoder.nativeAACInit(mergeaacStream, ADTSLen) < 0) {
								AACDecoder.nativeAACClose();
								AACDecoder = null;
								isAAC = false;
							}
						}
						if (AACDecoder != null) {
							byte[] pcmEnData = AACDecoder.nativeAACDecode(mergeaacStream, ADTSLen);
							if (pcmEnData != null && pcmEnData.length > 0) {
								audio_track.write(pcmEnData, 0, pcmEnData.length);
							}
						}
						continue;
					} else {
						packet.pos(-1);
						// 取出來源packet中的資料
						IntPointer outdatasize = new IntPointer(1L);
						outdatasize.put(packet.size());
						BytePointer filteredData = new BytePointer();
						org.bytedeco.ffmpeg.avcodec.AVCodecContext codecContext = p_stream.codec();

						BytePointer filterargs = null;

						BytePointer datatext = packet.data();
						int sizetext = packet.size();
						int keytext = packet.flags();
						int flags = keytext & avcodec.AV_PKT_FLAG_KEY;

						// The filter rewrites the packet into Annex B start-code form; only
						// positive results are used, and the packet then points at the filtered
						// buffer.
						int filterRet = avcodec.av_bitstream_filter_filter(bsfc1, codecContext, filterargs, filteredData, outdatasize, datatext, sizetext, flags);
						if (filterRet > 0) {
							packet.size(outdatasize.get());
							packet.data(filteredData);
							BytePointer frameData = packet.data();
							int size = packet.size();
							byte[] buf = new byte[size];
							frameData.get(buf);
							if (!isGot_pic) {
								// 由 SPS 取得影像寬高後建立解碼器
								boolean isSpsOk = true;
								try {
									ByteBuffer frame = H264Utils.nextNALUnit(ByteBuffer.wrap(buf));
									// Only the first NAL unit in the packet is examined.
									if (frame != null && NALUnit.read(frame).type == NALUnitType.SPS) {
										SeqParameterSet sps = SeqParameterSet.read(frame);
										// Until the dimensions are known nothing is decoded. Width
										// and height are (value + 1) << 4 because + binds before
										// <<, so 79 and 44 give 1280 by 720.
										videowidth = (sps.pic_width_in_mbs_minus1 + 1 << 4);
										videoHeight = (sps.pic_height_in_map_units_minus1 + 1 << 4);
										Log.i("TAG", "w:" + videowidth + ",h:" + videoHeight);
									}
								} catch (Exception e1) {
									isSpsOk = false;
								}
								if (isSpsOk && videowidth > 0 && videoHeight > 0) {
									isGot_pic = true;
									try {
										mDecoder.createDecoder(videowidth, videoHeight);
										try {
											// The decoder gets 1.5 s after creation before the
											// first frame is fed.
											Thread.sleep(1500);
										} catch (Exception e1) {
										}
									} catch (Exception e1) {
									}
								}
							}
							if (isGot_pic && running) {
								int decodeResult = mDecoder.doDecode2(buf, size);
								if (decodeResult < 0 && url.indexOf("downfile.ts") > 0) {
									isOk = false;
									avcodec.av_free_packet(packet);
									Log.d("TAG~", "解析失敗，換主碼流");
									break;
								}
								try {
									// Seconds played are pts times the time base, less one once
									// past the first second, plus offsetTime: pts 900000 at
									// 1/90000 is 10 s, reported as 9.
									double pts = packet.pts();
									double timeBase = avutil.av_q2d(p_stream.time_base());
									int playSeconds = (int) (pts * timeBase);
									if (playSeconds >= 1)
										playSeconds--;
									int tempInt = playSeconds + offsetTime;
									Message msg = new Message();
									msg.what = 19;
									msg.obj = tempInt;
									Msg01Handler.sendMessage(msg);
								} catch (Exception e) {

								}

								if (decodeResult == 0) {
									Message msg2 = new Message();
									msg2.what = 15;
									Msg01Handler.sendMessage(msg2);
								}

								// 依幀率控制播放速度
								try {
									p_stream.avg_frame_rate();
									// ft2 is the gap between frames in milliseconds, from the
									// stream's real frame rate. It is compared against the
									// milliseconds elapsed since the previous frame. With no rate,
									// frames are held at least 30 ms apart.
									double fps = avutil.av_q2d(p_stream.r_frame_rate());
									int ft2 = fps > 0 ? (int) (1000 / fps) : 0;
									// At 25 fps ft2 is 40, so a frame coming 15 ms after the
									// previous one waits 25 ms.
									if (nowtime > 0) {
										long nowtime2 = (new Date()).getTime();
										long spantime = nowtime2 - nowtime;
										if (ft2 > 0) {
											if (spantime < ft2)
												Thread.sleep(ft2 - spantime);
										} else if (spantime < 30) {
											Thread.sleep(30 - spantime);
										}
									}
									nowtime = (new Date()).getTime();
								} catch (Exception x) {
								}
							}
							// 暫停中則等待
							while (Pause && running) {
								// While paused the reader stops pulling packets and posts status 4
								// every 100 ms through message 17.
								try {
									Message msg2 = new Message();
									msg2.what = 17;
									Msg01Handler.sendMessage(msg2);
									Thread.sleep(100);
								} catch (Exception w2) {
								}
							}
							if (ret < 0) {
								Log.i("TAG", "av_write_frame < 0");
								break;
							}
						}
					}
				} catch (Exception w) {
				} finally {
					// Also reached through each continue, so every packet read is freed.
					try {
						avcodec.av_free_packet(packet);
					} catch (Exception e) {

					}
				}
			}


			// The input, the audio track and the AAC decoder are closed whichever way the loop
			// ended.
			try {
				avformat.avformat_close_input(input_fmtctx);
			} catch (Exception e) {
			}
			if (audio_track != null) {
				audio_track.flush();
				audio_track.stop();
				audio_track.release();
			}


			if (AACDecoder != null) {
				AACDecoder.nativeAACClose();
			}

			return isOk;
		}

	}

	/**
	 * Downloads one device file for the given channel name. It can first ask the device to stop
	 * recording, then fetches the file through Getfmp4File, converts it with Util.ffmpeg_fmp42mp4,
	 * encodes any PCM audio to AAC, muxes the result with saveToMP4 and copies it to the videos
	 * folder. Results go to MsgHandlerDown.
	 */
	public class VideoDownThread extends Thread {
		int fSize = 0;
		String fileName = "";
		int offset = 3;
		boolean isBigStream;
		boolean isStopRecord;

		public VideoDownThread(String url, boolean isBigStream) {
			// Both temporary paths sit in the folder from Util.getExternalStorageTmpPath; the
			// .h264 and .mp4 files are deleted before each run.
			dstH264FileName = Util.getExternalStorageTmpPath(PlayBackVideoActivity.this, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronMOTO_tmp.h264";
			dstMP4FileName = Util.getExternalStorageTmpPath(PlayBackVideoActivity.this, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronMOTO_tmp.mp4";
			this.fileName = url;
			this.isBigStream = isBigStream;
		}

		private String dstH264FileName = "", dstMP4FileName = "";

		public VideoDownThread(String url, boolean isBigStream, int size, boolean isStopRecord) {
			dstH264FileName = Util.getExternalStorageTmpPath(PlayBackVideoActivity.this, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronMOTO_tmp.h264";
			dstMP4FileName = Util.getExternalStorageTmpPath(PlayBackVideoActivity.this, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronMOTO_tmp.mp4";
			this.fileName = url;
			this.isBigStream = isBigStream;
			this.fSize = size;
			this.isStopRecord = isStopRecord;
		}
		/**
		 * Cleared by stopDownload from the cancel button and checked between fetch attempts.
		 */
		boolean runningDown = true;
		@Override
		public void run() {
			String libPath;
			try {
				if (isStopRecord) {
					String ip = Table_Flow.DEVICE_IP;
					// The stored address is used when it answers Util.testConnect; otherwise
					// Util.getIP supplies one.
					if (ip == null || (ip.equals("") || !Util.testConnect(ip))) {
						ip = Util.getIP(PlayBackVideoActivity.this);
					}
					int trycount = 0;
					// setIsStopRecord is called first on each pass, so after repeated failures it
					// has run four times, 300 ms apart, and the download goes ahead anyway.
					while (!Util.setIsStopRecord(ip, isStopRecord) && trycount < 3) {
						trycount++;
						Thread.sleep(300);
					}
				}

				libPath = getApplicationInfo().nativeLibraryDir + "/libfaac.so";

				runningDown = true;
			} catch (Exception e) {
				runningDown = false;
				return;
			}
			try {
				new File(dstH264FileName).delete();
				new File(dstMP4FileName).delete();
			} catch (Exception e) {
			}

			boolean isSendResult = false;
			// Up to three attempts; a cancelled or empty fetch waits 500 ms and goes round again,
			// and cancellation ends the loop at the next check.
			for (int attempt = 0; attempt < 3; attempt++) {
				try {
					if (!runningDown) {
						break;
					}
					getfmp4File = new Getfmp4File(Table_Flow.DEVICE_IP, String.valueOf(80), fileName, getApplicationContext(), true, isBigStream, MsgHandlerDown, fSize);
					String mmcResult = getfmp4File.getfmp4File();
					String ip = Table_Flow.DEVICE_IP;
					if (ip == null || (ip.equals("") || !Util.testConnect(ip))){
						ip = Util.getIP(PlayBackVideoActivity.this);
					}

					// Recording on the device is switched back on after every fetch, and
					// isStopRecord is cleared once that succeeds.
					if(Util.setIsStopRecord(ip, false))
						isStopRecord = false;

					Message msgCut = new Message();
					msgCut.what = 4;
					msgCut.obj = 1;
					// Message 4 with 1 closes the percent bar and shows the download-end spinner
					// while the file is converted.
					MsgHandlerDown.sendMessage(msgCut);
					if (!runningDown || mmcResult == null || fileName.equals("")) {
						Thread.sleep(500);
						continue;
					}
					// A positive return value is turned into frames per second for the muxer: 40
					// becomes round(1000 / 40) = 25. Zero or less skips muxing and reports
					// failure.
					int FPS_duration = Util.ffmpeg_fmp42mp4(mmcResult, dstMP4FileName, fileName, true);
					Log.i("TAG", "A002");
					Log.i("TAG", "FPS_duration:" + FPS_duration);
					// The saved name drops the first nine characters of the device name. With
					// isBigStream the rest loses its last four characters and gains _D, dots and
					// hyphens become underscores, and hyphens are inserted at positions 4, 7, 13
					// and 16, each insert shifting the later text. Otherwise it loses three
					// characters and ends in _S.mp4.
					String downloadFileName = fileName.substring(9, fileName.length());
					String dstFileName;
					if (!isBigStream) {
						dstFileName = downloadFileName.substring(0, downloadFileName.length() - 3);
						downloadFileName = dstFileName + "_S.mp4";
					} else {
						dstFileName = downloadFileName.substring(0, downloadFileName.length() - 4);
						dstFileName += "_D";
						downloadFileName = dstFileName.replace(".", "_").replace("-", "_");
						StringBuffer sb = new StringBuffer();
						sb.append(downloadFileName);
						sb.insert(4, "-");
						sb.insert(7, "-");
						sb.insert(13, "-");
						sb.insert(16, "-");
						downloadFileName = sb.toString();
						downloadFileName = downloadFileName + ".mp4";

					}
					boolean isSave = false;
					if (FPS_duration > 0) {
						int dDuration = Math.round(1000.0f / FPS_duration);

						// mp4FileName is the same path as dstMP4FileName, so whatever
						// Util.ffmpeg_fmp42mp4 left there is deleted below and saveToMP4 writes
						// the final file in its place.
						String h264FileName = dstMP4FileName.substring(0, dstMP4FileName.length() - 4) + ".h264";
						String PCMFileName = dstMP4FileName.substring(0, dstMP4FileName.length() - 4) + ".pcm";
						String AACFileName = dstMP4FileName.substring(0, dstMP4FileName.length() - 4) + ".aac";
						String mp4FileName = dstMP4FileName.substring(0, dstMP4FileName.length() - 4) + ".mp4";

						File file = new File(AACFileName);
						if (file.exists()) {
							file.delete();
						}
						File h264File = null;
						File audioFile = new File(PCMFileName);

						// AAC is made only when the conversion left a PCM file; without one the
						// MP4 has video only.
						if (audioFile.exists()) {

							nativefaacAudio AACEncoder = new nativefaacAudio();

							Log.i("TAG", "PCMFileName:" + PCMFileName);
							AACEncoder.transPCMToAACByFile(32000L, 1, 16, PCMFileName, AACFileName, libPath, 0);

						} else {
							Log.i("TAG", "pcmfilename not found~~");
						}

						h264File = new File(dstMP4FileName);
						if (h264File.exists())
							h264File.delete();

						h264File = new File(h264FileName);
						if (h264File.exists()) {
							Log.i("TAG", "h264 exist !");
						} else {
							Log.i("TAG", "h264 not exist !");
						}


						saveToMP4(h264FileName, AACFileName, mp4FileName, dDuration);

						String videosDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronMoto/videos";
						// On versions newer than Android 10 the folder goes under the public
						// Downloads directory.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
							videosDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VacronMoto/videos";
						}
						String destination = videosDir + Util.DIR_SEPORATOR + downloadFileName;

						// The copy happens only when the canonical destination lies under the
						// videos folder; otherwise isSave stays false and failure is reported.
						if (isInsideFolder(videosDir, destination)) {
							isSave = Util.CopyFile(dstMP4FileName, destination);
						} else {
							Log.i("TAG", "destination outside videos folder");
						}

						h264File.delete();
						file.delete();
						audioFile.delete();
					}

					// The fetched file is deleted whether or not saving worked.
					File mmcfile = new File(mmcResult); // 刪除暫存檔案
					if (mmcfile.exists()) {
						mmcfile.delete();
					}

					Message msg = new Message();
					if (isSave) {
						msg.what = 1;
					} else
						msg.what = 2;

					MsgHandlerDown.sendMessage(msg);
					isSendResult = true;
					break;

				} catch (Exception w) {
					try {
						w.printStackTrace();
					} catch (Exception e) {

					}
				}
			}
			// If every attempt threw or was cancelled, failure is still reported once so the
			// dialogs close.
			if (!isSendResult) {
				Message msg = new Message();
				msg.what = 2;
				MsgHandlerDown.sendMessage(msg);
			}
			runningDown = false;

		}

		private void stopDownload(){
			runningDown = false;
		}
	}

	/**
	 * Receives VideoDownThread and Getfmp4File messages: 1 success, 2 failure, 3 percent progress
	 * as an Integer, 4 the end of fetching.
	 */
	private Handler MsgHandlerDown = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					if (progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (conTD != null) {
						conTD = null;
					}
					Toast.makeText(PlayBackActivity.group, getResources().getString(R.string.File_download_success), Toast.LENGTH_SHORT).show();

					break;
				case 2:
					if (progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (conTD != null) {
						conTD = null;
					}
					Toast.makeText(PlayBackActivity.group, getResources().getString(R.string.File_download_fail), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					try {
						int downProg = (Integer) msg.obj;
						if (progressDialog != null) {
							progressDialog.setProgress(downProg);
						}
					} catch (Exception w) {
					}
					break;
				case 4:
					try {
						int downProg = (Integer) msg.obj;
						if (progressDialog != null) {
							progressDialog.setProgress(100);
							progressDialog.dismiss();
							progressDialog = null;
						}
						// obj 0 shows a downloading spinner; any other value shows or relabels the
						// download-end spinner.
						if (downProg == 0) {
							if (progdialog == null) {
								progdialog = new ProgressDialog(PlayBackActivity.group);
							}
							progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progdialog.setMessage(getResources().getText(R.string.downloading).toString());
							progdialog.setCanceledOnTouchOutside(false);
							progdialog.show();
						} else {
							if (progdialog == null) {
								progdialog = new ProgressDialog(PlayBackVideoActivity.this);
								progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progdialog.setMessage(getResources().getText(R.string.downloadEnd).toString());
								progdialog.setCanceledOnTouchOutside(false);
								progdialog.show();
							} else {
								progdialog.setMessage(getResources().getText(R.string.downloadEnd).toString());
							}

						}
					} catch (Exception ww) {
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The separator is added so a sibling folder sharing the prefix fails: with folder /a/videos,
	 * /a/videos2/x does not start with /a/videos/. Canonical paths resolve .. segments and links
	 * first.
	 */
	private boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}

	/**
	 * Keeps only stored names that appear inside one of the current device file names, e.g. stored
	 * a,b against names containing only a saves just a. An empty stored value splits into one
	 * empty name, which matches anything and saves an empty string. Returns false only if
	 * something throws.
	 */
	private boolean Updated(String[] name) {
		try {
			String[] preNames = getFileName().split(",");
			String saveNames = "";
			for (int k = 0; k < preNames.length; k++) {
				for (int kk = 0; kk < name.length; kk++) {
					if (name[kk].indexOf(preNames[k]) >= 0) {
						if (saveNames.equals(""))
							saveNames = preNames[k];
						else
							saveNames += "," + preNames[k];
						break;
					}

				}
			}

			SP_FileClick.edit().putString(FILE_DATE, saveNames).commit();
			return true;
		} catch (Exception w) {
			return false;
		}
	}

	/**
	 * Returns an empty string when nothing is stored.
	 */
	private String getFileName() {

		String strFs = "";
		try {

			strFs = SP_FileClick.getString(FILE_DATE, "");

		} catch (Exception w) {

			return strFs;
		}
		return strFs;
	}

	/**
	 * Muxes a raw H.264 file and an optional AAC file into an MP4 with mp4parser. The video
	 * track's timescale is fps * 1000 with a frame tick of 1000, so 25 gives 25000 and 25 frames
	 * per second. Audio is added only when its file exists and is not empty. Both inputs are
	 * deleted afterwards, even on failure; a missing H.264 file is only logged.
	 */
	private void saveToMP4(String h264FileName, String aacFileName, String mp4FileName, int fps) {
		File h264File = new File(h264FileName);
		File aacFile = new File(aacFileName);
		File mp4File = new File(mp4FileName);

		try {
			if (h264File.exists()) {
				FileDataSourceImpl h264Channel = new FileDataSourceImpl(h264File);

				Log.i("TAG", "fps:" + fps);
				long timescale = Math.round(fps * 1000);
				Log.i("TAG", "timescale:" + timescale);
				H264TrackImpl h264Track = new H264TrackImpl(h264Channel, "eng", timescale, 1000);
				FileDataSourceImpl aacChannel = null;
				AACTrackImpl aacTrack = null;
				if (aacFile.exists()) {
					aacChannel = new FileDataSourceImpl(aacFile);
					if (aacChannel.size() > 0) {
						aacTrack = new AACTrackImpl(aacChannel);
					}
				}

				Movie movie = new Movie();
				movie.addTrack(h264Track);
				if (aacTrack != null) {
					movie.addTrack(aacTrack);
					Log.i("TAG", " Add AAC to Track");
				} else {
					Log.i("TAG", " No AAC to Track");
				}

				Container mp4file = new DefaultMp4Builder().build(movie);

				FileOutputStream fos = new FileOutputStream(mp4File);
				mp4file.writeContainer(fos.getChannel());
				fos.close();

				h264Channel.close();
				if (aacChannel != null) {
					aacChannel.close();
				}
				h264File.delete();
				aacFile.delete();
				Log.i("TAG", "saveToMP4 Success!!");
			} else {
				Log.i("TAG", "saveToMP4 filename:" + h264FileName + ".264 Not Found!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", "saveToMP4:" + e.getMessage());
		} finally {
			h264File.delete();
			aacFile.delete();
		}
	}

	/**
	 * Reads the device model on a background thread and posts message 20 to handler with Y or N;
	 * any failure, such as a missing model, posts nothing.
	 */
	private void getModel() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String ip = Table_Flow.DEVICE_IP;
					String model = Util.GetInfo_Ary(ip).get("model");
					String isE69 = "N";
					if (model.indexOf(Util.DEVICE_TYPE_E69) >= 0) {
						isE69 = "Y";

					}
					Message msg = new Message();
					msg.what = 20;
					msg.obj = isE69;
					handler.sendMessage(msg);
				} catch (Exception w) {
				}
			}
		}).start();
	}

	private void showAlertDialog(final String sMessage) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayBackActivity.group);
		alertDialog.setTitle(getResources().getString(R.string.Alert_Title_Msg)).setMessage(sMessage).setPositiveButton(getString(R.string.confirm), null).show();
	}

	/**
	 * Opens cloud playback only when both a cloud account and a password are stored; the account
	 * also fills the IP and Name extras, and allCH is fixed to 2.
	 */
	void toCloudPB() {

		try {
			Intent intent = new Intent(PlayBackActivity.group, PlayBackCloudActivity.class);
			String cACC = Util.getCloudACC(PlayBackActivity.group);
			String cPWD = Util.getCloudPWD(PlayBackActivity.group);
			if (cACC != null && !cACC.equals("") && cPWD != null && !cPWD.equals("")) {
				Bundle mbundle = new Bundle();
				mbundle.putString("ACC", cACC);
				mbundle.putString("PWD", cPWD);
				mbundle.putString("allCH", "2");
				mbundle.putString("IP", cACC);
				mbundle.putString("Name", cACC);
				intent.putExtras(mbundle);
				startActivity(intent);
			} else {
				// 提示註冊
				showAlertDialog(getString(R.string.cloudRecord_msg1));
			}
		} catch (Exception w) {
		}
	}

	/**
	 * Maps a sample rate to its ADTS sampling index, e.g. 44100 to 4 and 16000 to 8; any unlisted
	 * rate falls to 0, the same as 96000.
	 */
	int get_sr_index(int sampleRate) {
		int samplingFrequencyIndex = 0;
		switch (sampleRate) {

			case 96000:
				samplingFrequencyIndex = 0;
				break;
			case 88200:
				samplingFrequencyIndex = 1;
				break;
			case 64000:
				samplingFrequencyIndex = 2;

				break;
			case 48000:
				samplingFrequencyIndex = 3;

				break;
			case 44100:
				samplingFrequencyIndex = 4;

				break;
			case 32000:
				samplingFrequencyIndex = 5;

				break;
			case 24000:
				samplingFrequencyIndex = 6;

				break;
			case 22050:
				samplingFrequencyIndex = 7;

				break;
			case 16000:
				samplingFrequencyIndex = 8;

				break;
			case 12000:
				samplingFrequencyIndex = 9;

				break;
			case 11025:
				samplingFrequencyIndex = 10;

				break;
			case 8000:
				samplingFrequencyIndex = 11;

				break;
			case 7350:
				samplingFrequencyIndex = 12;

				break;
		}
		return samplingFrequencyIndex;
	}

}

/*
 * Lets the user pick a date, a minute and a channel (all, 1 or 2), then downloads that one minute
 * of recording from the device at the default gateway by starting a GetDownloadThread. The thread
 * reports back through Msg01Handler: codes 3 and 6 move or reset the progress bar, 4 swaps it for
 * a spinner, and 5 and 7 end the download, stop the thread and release the screen wake lock.
 * onPause also stops any running thread, releases the lock and deletes the temporary download
 * file. setListener relies on setGroup having assigned the three radio buttons, which happens only
 * when the tab group has exactly three children.
 */
package com.jalviria.vacronmoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviria.vacronmoto.util.FlatTabGroup;
import com.jalviria.vacronmoto.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DownloadActivity extends Activity {

	/**
	 * btn_date holds "yyyy-MM-dd" and btn_time holds "HH:mm"; their texts are read back both to
	 * seed the pickers and to build the download range.
	 */
	private Button btn_Download, btn_date, btn_time;
	private FlatTabGroup tabGroup;
	private RadioButton tabGroup_RB_all, tabGroup_RB_ch1, tabGroup_RB_ch2;
	private ArrayList<RadioButton> listOfRadioButtons;
	/**
	 * Keeps the screen bright from download() until message 5, message 7 or onPause releases it.
	 */
	private PowerManager.WakeLock mWakeLock;
	private PowerManager mPowerManager;
	/**
	 * The default gateway address is used as the device host for every download.
	 */
	private String sDeviceIP;

	/**
	 * selectCH is sent to the thread as a string, so the values become "2" for all channels, "0"
	 * for channel 1 and "1" for channel 2.
	 */
	private static final int CH_ALL = 2;
	private static final int CH1 = 0;
	private static final int CH2 = 1;
	
	private int selectCH = CH_ALL;
	final int iProgressMax = 100;	
	/**
	 * Horizontal bar that exists from download() until message 4 or 5 dismisses it and sets it
	 * back to null.
	 */
	ProgressDialog progressDialog = null;
	
	/**
	 * Null whenever no download is running; the handler and onPause both clear it after stopping
	 * the thread.
	 */
	private GetDownloadThread downloadThread;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_download);
		
		btn_Download = (Button) findViewById(R.id.btn_download);
		btn_date = (Button) findViewById(R.id.btn_date);
		btn_time = (Button) findViewById(R.id.btn_time);
		tabGroup = (FlatTabGroup) findViewById(R.id.tabGroup);
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {

		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		try {
			if (downloadThread != null) {
				// The running flag is cleared first and the thread gets 200 ms to notice it before
				// being interrupted; any exception here, including an interrupted sleep, is
				// ignored.
				downloadThread.setRunning(false);
				Thread.sleep(200);
				downloadThread.interrupt();
				downloadThread = null;
			}
		} catch (Exception e) {

		}
		// Runs on every pause whether or not a download took place, so a partly written download
		// is discarded.
		Util.deleteDownloadTmpFile();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created once here; download() acquires it and the finish, failure and pause paths
		// release it only when it is held.
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"BackLight");
		
		sDeviceIP = Util.getDefaultGateway(DownloadActivity.this);
		// setGroup has to run before setListener, which attaches handlers to the radio buttons
		// that setGroup assigns.
		setInitData();
		setInitTime();
		setGroup();
		setListener();
	}

	private void setListener() {

		btn_date.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					Date d1;
					SimpleDateFormat df = new SimpleDateFormat();
					df.applyPattern("yyyy-MM-dd");
					try {
						// While the button still shows its placeholder text the picker opens on
						// today; formatting and re-parsing today drops the time of day. Otherwise
						// the button's own "yyyy-MM-dd" text is parsed.
						if (btn_date.getText().equals(getString(R.string.btn_search_data))) {
							d1 = df.parse(df.format(new Date()));
						} else {
							d1 = df.parse(btn_date.getText().toString());
						}
					} catch (Exception e) {
						d1 = null;
					}
					Calendar c = Calendar.getInstance();
					// A failed parse leaves d1 null, which makes setTime throw; the outer catch
					// only logs it, so no dialog opens.
					c.setTime(d1);
					// Calendar.MONTH is zero-based just like the picker's month, and onDateSet
					// adds 1 back.
					DatePickerDialog dateBtnDlg = new DatePickerDialog(DownloadActivity.this, mDateSetListener,
							c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
					dateBtnDlg.setTitle(getResources().getString(R.string.btn_search_data));
					dateBtnDlg.setMessage(null);
					dateBtnDlg.setIcon(android.R.drawable.ic_dialog_info);
					dateBtnDlg.setCancelable(false);
					dateBtnDlg.show();
				} catch (Exception ee) {
					Log.d("TAG", "btn_search_data.setOnClickListener");
				}
			}
		});
		
		btn_time.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// Expects "HH:mm": characters 0–1 give the hour and 3–4 the minute, so "09:41"
					// opens the picker at 9 and 41 in 24-hour mode. Any other text throws, the
					// exception is ignored and no dialog appears.
					String sTime = btn_time.getText().toString();
					TimePickerDialog timePicEnd = new TimePickerDialog(DownloadActivity.this, mTimeSetListenerEnd,
							Integer.valueOf(sTime.substring(0,2)), Integer.valueOf(sTime.substring(3,5)), true);
					timePicEnd.setTitle(getResources().getString(R.string.sp_time));
					timePicEnd.setMessage(null);
					timePicEnd.setIcon(android.R.drawable.ic_dialog_info);
					timePicEnd.setCancelable(false);
					timePicEnd.show();
				} catch (Exception ee) {

				}
			}
		});
		
		// Each of the three tab handlers checks its own button, unchecks the other two, gives the
		// chosen one white text and the rest "#00546b", and sets selectCH.
		tabGroup_RB_all.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				tabGroup_RB_all.setChecked(true);
				tabGroup_RB_ch1.setChecked(false);
				tabGroup_RB_ch2.setChecked(false);
				tabGroup_RB_all.setTextColor(Color.WHITE);
				tabGroup_RB_ch1.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch2.setTextColor(Color.parseColor("#00546b"));
				selectCH = CH_ALL;
			}
		});
		
		tabGroup_RB_ch1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				tabGroup_RB_all.setChecked(false);
				tabGroup_RB_ch1.setChecked(true);
				tabGroup_RB_ch2.setChecked(false);
				tabGroup_RB_all.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch1.setTextColor(Color.WHITE);
				tabGroup_RB_ch2.setTextColor(Color.parseColor("#00546b"));
				selectCH = CH1;
			}
		});
		
		tabGroup_RB_ch2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				tabGroup_RB_all.setChecked(false);
				tabGroup_RB_ch1.setChecked(false);
				tabGroup_RB_ch2.setChecked(true);
				tabGroup_RB_all.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch1.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch2.setTextColor(Color.WHITE);
				selectCH = CH2;
			}
		});
		
		btn_Download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	
            	try {
					// Above API level 32 the three media-read permissions are needed; otherwise,
					// from level 23, WRITE_EXTERNAL_STORAGE is.
					if (Build.VERSION.SDK_INT > 32) {

						if (
								(checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED ||
										checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
										checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
								)
						) {
							// The request goes through Table_Flow.table_Flow rather than this
							// activity, and download() runs only when the permissions are already
							// granted at the moment of the tap, so after granting them the user
							// taps again.
							ActivityCompat.requestPermissions(Table_Flow.table_Flow,
									new String[]{
											Manifest.permission.READ_MEDIA_VIDEO,
											Manifest.permission.READ_MEDIA_IMAGES,
											Manifest.permission.READ_MEDIA_AUDIO
									}, 103);
						} else {
							download();
						}
					} else {

						if (Build.VERSION.SDK_INT >= 23) {
							int result = ContextCompat.checkSelfPermission(Table_Flow.table_Flow, Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (result != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(Table_Flow.table_Flow,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
							} else {
								download();
							}
						}
					}
            	} catch (Exception e) {
			
				}
            }
        });
		
	}
	
	/**
	 * Downloads the chosen minute of the chosen channel; the thread's messages 3-7 go to
	 * Msg01Handler.
	 */
	private void download() {
		// When storage is missing or too full, only a toast appears and no thread starts.
		if (checkSDCardCapacity()) {
			// A date of "yyyy-MM-dd" and a time of "14:05" give the range "yyyy-MM-dd+14:05:00" to
			// "yyyy-MM-dd+14:05:59", which is one whole minute.
			String minute = btn_date.getText() + "+" + btn_time.getText();
			downloadThread = new GetDownloadThread(DownloadActivity.this, sDeviceIP, "80", Util.ACCOUNT, Util.PASSWORD,
					String.valueOf(selectCH), minute + ":00", minute + ":59", Msg01Handler, false, "");
			downloadThread.start();
			// Msg01Handler runs on this same main thread, so the dialog is assigned before the
			// thread's first message can be handled.
			progressDialog = new ProgressDialog(DownloadActivity.this);
			progressDialog.setMax(iProgressMax);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.Download03));
			progressDialog.show();
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		}
	}

	private void setGroup() {
		// The children are taken in the order all, channel 1, channel 2; checking "all" matches
		// the initial selectCH of CH_ALL.
		if (tabGroup.getChildCount() == 3) {
			listOfRadioButtons = tabGroup.getRadioButtons();
			tabGroup_RB_all = listOfRadioButtons.get(0);
			tabGroup_RB_ch1 = listOfRadioButtons.get(1);
			tabGroup_RB_ch2 = listOfRadioButtons.get(2);
			
			tabGroup_RB_all.setChecked(true);
			tabGroup_RB_all.setTextColor(Color.WHITE);
		}
	}
	
	private void setInitData() {
		Date d1;
		SimpleDateFormat df = new SimpleDateFormat();
		df.applyPattern("yyyy-MM-dd");
		d1 = new Date();
		btn_date.setText(df.format(d1));
	}
		
	/**
	 * Sets the time to one minute before now, e.g. 10:00 shows 09:59, so the default is the most
	 * recent minute that has fully passed.
	 */
	private void setInitTime() {
	    Date d1;
		SimpleDateFormat df = new SimpleDateFormat();
		df.applyPattern("HH:mm");
		Calendar c = Calendar.getInstance();
		d1 = new Date();
		c.setTime(d1);
		c.add(Calendar.MINUTE, -1);
		
		String time = df.format(c.getTime());
		btn_time.setText(time);
	}
	
	/**
	 * Zero-pads month and day so the text stays in the "yyyy-MM-dd" form that the date button
	 * parses; month index 2 and day 5 become "03" and "05".
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String sYear, sMonth, sDay;

			try {
				sYear = String.valueOf(year);
				sMonth = String.valueOf(monthOfYear + 1);
				sDay = String.valueOf(dayOfMonth);

				if (sMonth.length() == 1)
					sMonth = "0" + sMonth;
				if (sDay.length() == 1)
					sDay = "0" + sDay;

				btn_date.setText((sYear + "-" + sMonth + "-" + sDay));
			} catch (Exception e) {
				Log.d("TAG", "DatePickerDialog.OnDateSetListener err");
			}
		}
	};

	/**
	 * Zero-pads both fields so the "HH:mm" positions that the time button relies on hold; 9 and 5
	 * become "09:05".
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerEnd = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String sHour, sMinute;
			sHour = String.valueOf(hourOfDay);
			sMinute = String.valueOf(minute);
			if (sHour.length() == 1)
				sHour = "0" + sHour;
			if (sMinute.length() == 1)
				sMinute = "0" + sMinute;
			btn_time.setText(sHour + ":" + sMinute);
		}
	};
	
	/**
	 * Passes only when external storage is mounted and more than 300 MB are free; each failure
	 * shows its own toast and returns false.
	 */
	private boolean checkSDCardCapacity() {
		double availableMB;
		boolean bR = false;
		String SdcardDirState = Environment.getExternalStorageState();
		if(SdcardDirState.equals(Environment.MEDIA_MOUNTED)){
			File sdcardDir = Environment.getExternalStorageDirectory();		           
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();

			// Free blocks times block size gives bytes, and long division by 1024 twice gives
			// whole MB: 100000 blocks of 4096 bytes are 409,600,000 bytes, or 390 MB, which
			// passes. Exactly 300 MB fails.
			availableMB = (Math.round(availCount * blockSize / 1024 / 1024));
			Log.i("TAG","SDd卡可用容量:"+availableMB);
			if (!(availableMB > 300)){
				Toast.makeText(DownloadActivity.this,getResources().getString(R.string.Download06),Toast.LENGTH_LONG).show();
				bR = false;
			}else {
				bR = true;
			}
		}else{
			bR = false;
			Toast.makeText(DownloadActivity.this,getResources().getString(R.string.Download05),Toast.LENGTH_LONG).show();
		}
		return bR;
	}
	
	/**
	 * Created on the main thread, so its messages run on the UI thread where the dialogs and
	 * toasts may be touched.
	 */
	private Handler Msg01Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3: // advance the progress bar
				if (progressDialog != null) {
					// msg.obj is a decimal string of steps, each adding 1 to a bar whose maximum
					// is 100; "5" adds five. After message 4 has nulled progressDialog, further
					// progress messages are ignored.
					int count = Integer.parseInt((String) msg.obj);
					for (int i = 0; i < count; i++) {
						progressDialog.incrementProgressBy(1);
					}
				}
				break;
			case 6: // reset the progress bar
				if (progressDialog != null) {
					progressDialog.setProgress(0);
				}
				break;
			case 5: // download finished
				// Uses the same stop sequence as onPause but waits 300 ms, and it sleeps on the UI
				// thread.
				if (downloadThread != null) {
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
				
				Toast.makeText(DownloadActivity.this,getResources().getString(R.string.PlayBackPlayProgressMsg02),Toast.LENGTH_LONG).show();
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				break;
			case 7: // download failed
				if (progdialog != null) {
					progdialog.dismiss();
					progdialog = null;
				}
				
				if (downloadThread != null) {
					downloadThread.setRunning(false);
					try {
						Thread.sleep(300);
						downloadThread.interrupt();
						downloadThread = null;
					} catch (Exception e) {
						downloadThread = null;
					}
				}
				
				// The confirm button does nothing beyond closing the alert.
				new AlertDialog.Builder(DownloadActivity.this)
			    .setCancelable(false)
			    .setTitle(getResources().getString(R.string.Alert_Title_Msg))
			    .setMessage(getResources().getString(R.string.Download07))
			    .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				break;
			case 4: // download started
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				if (progdialog != null) {
					progdialog.dismiss();
					progdialog = null;
				}
				
				// Replaces the horizontal bar with an indeterminate spinner that remains until
				// message 5 or 7.
				progdialog = new ProgressDialog(DownloadActivity.this);
				progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progdialog.setCancelable(false);
				progdialog.setMessage(getResources().getText(R.string.downloading).toString());
				progdialog.show();
				break;
			}
		};
	};
	
	/**
	 * Declared after the handler, but it is only read when a message is handled, by which time it
	 * has been initialised.
	 */
	ProgressDialog progdialog = null;
}

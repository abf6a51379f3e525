package com.jalviria.vacronmoto;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.jalviria.vacronmoto.cloud_recode.CloudUtil;
import com.jalviria.vacronmoto.cloud_recode.CustomVideoView;
import com.jalviria.vacronmoto.cloud_recode.GetPBMP4URLThread;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayBackCloudActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Players for channels 1–8, in this order. Swiping shows either 1–4 or 5–8, and only 1–4 can
     * become the main view whose controller and seeks drive the others.
     */
    CustomVideoView vv01, vv02, vv03, vv04, vv05, vv06, vv07, vv08;
    LinearLayout llVideoView;
    LinearLayout llPage1, llPage2;//第一頁 、第二頁的VideoView
    LinearLayout llP01, llP02, llP03, llP04;
    /**
     * Per-channel cells. setVideoViewUIMax collapses a channel's neighbour cell together with the
     * other row of its page; the code pairs 1/2 in llP01, 3/4 in llP02, 5/6 in llP03 and 7/8 in
     * llP04.
     */
    LinearLayout llP101, llP201, llP301, llP401, llP501, llP601, llP701, llP801;
    RelativeLayout RR01, RR02, RR03, RR04, RR05, RR06, RR07, RR08;//放影像

    LinearLayout llmapview;//Map View for GPS data

    LatLng mPos;
    /**
     * Latitude and longitude in decimal degrees of the last valid GPS sample. Zero in either
     * counts as no fix yet: getTrackGPS then draws nothing, and getPlaybackGPS consumes the
     * current sample without waiting for its time.
     */
    double mX,mY;
    double pX,pY;
    int posX, posY;
    int isVehicle;
    MarkerOptions marker;
    ListView lvPBList;//回放List
    ArrayList<PBListViewData> PB_listviewData;
    MyPBAdapter PBadapter;

    /**
     * Set by case 3 to 1–4. runnablePB reads this view's position to pick GPS samples and treats
     * any value other than 1, 2 or 3 as 4; rePlayVideo checks PBisPlaying[MainVideoView - 1].
     */
    int MainVideoView = 1;//主要影像控制 Main Video View
    /**
     * Measured once in onCreate; MyPBAdapter shortens list rows to 88 px when this width is 720 px
     * or less.
     */
    int screen_width =0;
    int screen_height =0;
    Spinner spnTime;//選擇回放時間範圍List
    ArrayList<String> listTime;//回放時間範圍List
    Spinner spnDate;//選擇回放日期List
    ArrayList<String> listDate;//回放日期List

    /**
     * Account, password, device id and display name come from the intent extras ACC, PWD, IP and
     * Name. Every login and query below sends them, and an empty device id stops PBQuery before
     * any request.
     */
    String fleet_acc = "";
    String fleet_pwd = "";
    String fleet_deviceid = "";
    String fleet_deviceName = "";
    /**
     * Channel count as text, parsed with Integer.valueOf wherever it is used. It caps how many
     * file names case 102 keeps, which labels showTVConnect fills and how many channel rows the
     * download dialogs offer.
     */
    String ch = "8";

    Button btnDate;//開始日期選擇
    FrameLayout flmedia = null;
    TextView tvConnect01=null;
    TextView tvConnect02=null;
    TextView tvConnect03=null;
    TextView tvConnect04=null;
    MediaController mController = null;//播放控制
    /**
     * Days that have recordings, filled by case 105 as YEAR/MONTH/DAY maps; MyAdapterDate colours
     * a spinner row whose text equals one of them joined with "-".
     */
    ArrayList<Map<String, String>> PB_listData = null;//回放日期List Data
    MyAdapterDate SADate;//回放日期List Adapter
    MyAdapterTime SATime;//回放時間範圍 ListAdapter

    private ProgressDialog progdialog = null;
    private String playFileName = "";//播放中檔名
    private String playFileTime = "";//播放中時間
    /**
     * Both are set by initDate from the last and the first entry of listDate with the dashes
     * removed (yyyyMMdd), and getPBListDate sends them as its range.
     */
    String sDate = "";//回放日期List 開始 日期
    String eDate = "";//回放日期List 結束 日期
    /**
     * Filled by case 106 with HOUR maps for one day; MyAdapterTime colours each two-hour slot that
     * contains one of those hours.
     */
    ArrayList<Map<String, String>> PB_listTime = null;//回放時間List Data
    String todayDate = "";//Today's Date (yyyy-MM-dd)
    ImageButton ibtnQuery;//查詢Button
    ImageButton ibBack;
    ImageButton ibChangeView;//切換Map_Video View
    ImageView ivImage;
    ImageView ivTitle;
    private GoogleMap gmap = null;
    /**
     * Set in onCreate when Google Play services report anything other than SUCCESS; each onResume
     * then asks GoogleApiAvailability to make them available.
     */
    private boolean isPlayServiceNotMatch = false;
    private boolean bGoogleMap_Ready = false;
    private String GPS_Data = "";
    LatLng start;
    /**
     * path and points receive the same position on each drawn tick and are cleared together;
     * points supplies the start marker and the red track line.
     */
    List<LatLng> path;
    ArrayList<LatLng> points;
    private Handler handler = new Handler();
    /**
     * Posted on the main-thread handler, so each run can touch views; every 3 s it maps the main
     * view's playback position to a GPS sample and redraws the track.
     */
    private Runnable runnablePB = new Runnable() {
        @Override
        public void run() {
            // Without GPS text the ticker stays idle but keeps rescheduling. "[]" is checked
            // literally because case 3 strips only the two-character [" and "] sequences, which an
            // empty array does not contain.
            if (strGPS != null && !strGPS.equals("") && !strGPS.equals("[]")) {
                getPlaybackGPS();
            }
            // Every postDelayed(runnablePB) starts its own self-repeating chain. A single chain is
            // kept because case 3, pauseVideo and stopPlayVideo remove the runnable before the
            // next start.
            handler.postDelayed(this, 3000);
        }

        // Advances Gindex by at most one sample per tick: once the main view's playback second
        // reaches the sample's time, its position and heading are decoded into mX, mY and vAngle,
        // and getTrackGPS redraws the map.
        private void getPlaybackGPS() {
            // Case 3 removed the outer [" and "], so samples are separated by ","; for example
            // ["A","B"] became A","B and splits into A and B.
            String[] allGPS_data = strGPS.split("\",\"");
            int currentTime = 0;
            int maxTime = 0;
            // Only the main view's clock is read; the other channels follow it through the play,
            // pause and seek listeners set in the setVV0xisMainController methods.
            if (MainVideoView == 1) {
                currentTime = vv01.getCurrentPosition();
                maxTime = vv01.getDuration();
            } else if (MainVideoView == 2) {
                currentTime = vv02.getCurrentPosition();
                maxTime = vv02.getDuration();
            } else if (MainVideoView == 3) {
                currentTime = vv03.getCurrentPosition();
                maxTime = vv03.getDuration();
            } else {
                currentTime = vv04.getCurrentPosition();
                maxTime = vv04.getDuration();
            }
            // Milliseconds become whole seconds, truncated: a position of 12500 ms gives 12.
            int mcount = currentTime / 1000;
            try {
                // The text before the first ':' of a sample is its time in seconds into the clip;
                // a sample with no ':' or an empty time is neither drawn nor consumed.
                String[] timedata = allGPS_data[Gindex].split(":");
                if (timedata != null && timedata.length >= 2 && timedata[0] != null && !timedata[0].equals("")) {
                    // Example: a sample timed 15 waits while mcount is 12 and is consumed from
                    // mcount 15 on. With no fix yet (mX or mY 0) it is consumed at once, so the
                    // first marker appears without waiting for playback to reach it.
                    if (mcount >= Double.parseDouble(timedata[0]) || mX == 0 || mY == 0) {
                        // Comma fields used: 2 must be "A" for the position to be taken, 3 and 4
                        // are latitude and its N/S letter, 5 and 6 longitude and its E/W letter, 8
                        // the heading. A sample with 10 or fewer fields, or without "A", is
                        // skipped but still advances Gindex.
                        String[] gpsSplitData = allGPS_data[Gindex].split(",");
                        if (gpsSplitData.length > 10) {
                            if (gpsSplitData[2].equals("A")) {
                                String mLat = gpsSplitData[3];
                                String mLon = gpsSplitData[5];
                                // Latitude is two degree digits then minutes, longitude three
                                // degree digits then minutes. Example: "2502.5000" gives 25 +
                                // 2.5/60 ≈ 25.0417 and "12130.0000" gives 121 + 30/60 = 121.5; "S"
                                // or "W" negates. The sums are floats before being stored as
                                // doubles.
                                String mLatDeg = mLat.substring(0, 2);
                                String mLonDeg = mLon.substring(0, 3);
                                String mLatMin = mLat.substring(2, mLat.length());
                                String mLonMin = mLon.substring(3, mLon.length());
                                String mLatTag = gpsSplitData[4];
                                String mLonTag = gpsSplitData[6];
                                float floatLat = Float.parseFloat(mLatDeg);
                                floatLat += Float.parseFloat(mLatMin) / 60;
                                if (mLatTag.equals("S")) floatLat *= -1;
                                float floatLon = Float.parseFloat(mLonDeg);
                                floatLon += Float.parseFloat(mLonMin) / 60;
                                if (mLonTag.equals("W")) floatLon *= -1;
                                mX = floatLat;
                                mY = floatLon;
                                // An empty heading field keeps the previous vAngle, so the arrow
                                // keeps its last direction.
                                if (gpsSplitData[8] != null && !gpsSplitData[8].equals("")) {
                                    vAngle = Float.parseFloat(gpsSplitData[8]);
                                }
                            }
                        }

                        // Once the last sample is reached Gindex stays on it, so the final
                        // position is redrawn on every later tick.
                        Gindex++;
                        if (Gindex >= allGPS_data.length) {
                            Gindex--;
                        }
                    }

                    // Runs on each tick whose sample has a time, whether or not Gindex moved, so
                    // the map is redrawn every 3 s from the current mX and mY.
                    vName = fleet_deviceName;
                    getTrackGPS();
                }
            } catch (Exception e) {
                Log.d("TAG", "getPlaybackGPS() err");
            }
        }
    };
    /**
     * GPS text of the playing event, set by case 3 with the outer [" and "] removed; read by
     * runnablePB and by the seek listeners to locate a sample.
     */
    String strGPS;
    HashMap rtnValue = new HashMap();
    String vName;
    /**
     * Heading in degrees from field 8 of the current sample; getTrackGPS picks one of sixteen
     * arrow icons from it.
     */
    double vAngle;

    /**
     * Index of the next GPS sample to consume in the split strGPS. stopPlayVideo and rePlayVideo
     * reset it to 0, and the main view's seek listener moves it to the first sample at or after
     * the new position.
     */
    int Gindex = 0;
    /**
     * True while the map layer is in front; the toggle button flips it and brings the other layer
     * forward.
     */
    boolean isGPSView = false;
    boolean isInitZoom = false;
    boolean isPlayEnd = false;
    /**
     * Makes the first reply to a list query (101 or 102) do one-time setup: autoplay the first
     * event, or bind mController to vv01 when there is nothing to play. Later queries only refresh
     * the list.
     */
    boolean isInitBar = false;
    String addGPS = "";
    String addr = "";
    /**
     * Time in ms of the previous ACTION_UP on each channel, indexed by channel - 1; two ups on the
     * same view less than 300 ms apart count as a double tap.
     */
    long[] onClickTime = new long[8];

    /**
     * Raw screen X of the last ACTION_DOWN and ACTION_UP; their difference decides a page swipe.
     */
    float downX = -1.0f, upX = -1.0f;
    int page = 1;//1為第一頁，2為第二頁
    /**
     * Set by a one-finger ACTION_MOVE and cleared at each ACTION_UP; a two-finger move clears it,
     * so pinches never change page.
     */
    boolean move = false;

    /**
     * File names per channel of the chosen event, copied from its list row and sent to
     * GetPBMP4URLThread to obtain playable URLs.
     */
    String[] fileName_h264 = new String[8];
    String[] url = new String[8];
    String deviceID = "";
    /**
     * MP4 URL per channel from the latest case 3 reply; an empty or null entry means that channel
     * has no clip. initPBurl clears them before a new event is requested, and the URL-based
     * download dialog reads them.
     */
    String pburl = "", pburl2 = "", pburl3 = "", pburl4 = "", pburl5 = "", pburl6 = "", pburl7 = "", pburl8 = "";
    /**
     * 0 shows the grid and lets swipes change page; otherwise it holds the maximised channel 1–8,
     * and the next double tap restores the grid instead of maximising.
     */
    int singleCH = 0;//單一CH
    /**
     * "Y" for each channel getMP4Process started, "" otherwise; the main view's play, pause,
     * prepared and seek listeners act only on channels marked "Y". stopPlayVideo resets every
     * entry to "".
     */
    String[] PBisPlaying = new String[8];

    /**
     * Copy of the URLs from the download reply in case 5, used there only for logging.
     */
    String[] downloadFileNameURL = new String[8];
    /**
     * Row chosen in the per-event download dialog: 0 for all channels, 1..ch for one channel, ch +
     * 1 for cancel, -1 before a choice. downVideo reads it once the URLs arrive.
     */
    int selectDownloadItem = -1;
    /**
     * Position of the highlighted event row, starting at 0; MyPBAdapter styles that row as
     * selected whenever it builds it.
     */
    int selectPosition = 0;
    /**
     * Rows of both download dialogs, built by initChannel_list: an "all" row, one row per channel,
     * then a cancel row, so a dialog position equals the channel number.
     */
    ArrayList<String> channel_list = new ArrayList<>();

    /**
     * Created with the activity on the main thread, so every case runs there and may touch views;
     * the background threads only build a Message and send it here.
     */
    private Handler Msg02Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // PBQuery sends 101 when login did not return "Y" or a call threw. obj is the
                // login reply, "" if fleetLogin itself threw, or "Y" if the listing call threw
                // after a good login.
                case 101://Query pb event, 登入錯誤 Error Handle
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String retobj = (String) msg.obj;
                    String showAlert = getResources().getString(R.string.signinErr);
                    // Only the literal "PWD_ERR" reply chooses the password message; anything
                    // else, including "" or "Y", shows the general sign-in error.
                    if (retobj.equals("PWD_ERR")) { //401
                        showAlert = getResources().getString(R.string.relay_getip_err_401);
                    }
                    Toast.makeText(PlayBackCloudActivity.this, showAlert, Toast.LENGTH_LONG).show();
                    // On the first reply only, vv01 still gets mController and a URI, so the
                    // control bar is attached to a view even though nothing is listed; isInitBar
                    // keeps this from repeating.
                    if(!isInitBar) {
                        try {
                            vv01.setMediaController(mController);
                            vv01.setVideoURI(Uri.parse("https://cloud.example"));
                        } catch (Exception e) {
                        }
                        isInitBar = true;
                    }
                    break;
                // obj is the listing JSON. Only STATUS "000" is read further; DATA holds one
                // object per event with TIME, EVENT_TYPE, the _EN and _TW event names and a NAME
                // array of per-channel file names.
                case 102://Select Date to Query PB list Data
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String PB_list_obj = (String) msg.obj;
                    // A fresh list is built for each reply; the ListView only receives it through
                    // the new adapter created below when STATUS is "000".
                    PB_listviewData = new ArrayList<PBListViewData>();
                    try {
                        JSONObject json = new JSONObject(PB_list_obj);
                        String status = json.getString("STATUS");
                        if (status.equals("000")) {
                            JSONArray pbList_arr = json.getJSONArray("DATA");
                            for (int i = 0; i < pbList_arr.length(); i++) {
                                JSONObject MAPObject = (JSONObject) pbList_arr.get(i);
                                String time = MAPObject.getString("TIME");
                                String type = MAPObject.getString("EVENT_TYPE");
                                String eventNameEn = MAPObject.getString("EVENT_TYPE_NAME_EN");
                                String eventNameTw = MAPObject.getString("EVENT_TYPE_NAME_TW");

                                JSONArray filenameArray = MAPObject.getJSONArray("NAME");
                                String[] arrayFilename = new String[8];
                                // Only the first ch names are kept and the remaining of the eight
                                // slots stay null. Example: ch "4" with eight names fills slots
                                // 0–3 and leaves 4–7 null, so GetPBMP4URLThread gets no name for
                                // channels 5–8.
                                for (int p = 0; p < filenameArray.length() && p < Integer.valueOf(ch); p++) {
                                    String fileNameStr = (String) filenameArray.get(p);
                                    arrayFilename[p] = fileNameStr;
                                }
                                PBListViewData meData = new PBListViewData();
                                meData.setTime(time);
                                meData.setType(type);
                                meData.setFilenameAllCH(arrayFilename);
                                meData.setEvent_name_en(eventNameEn);
                                meData.setEvent_name_tw(eventNameTw);
                                PB_listviewData.add(meData);
                            }
                            // With no events the no-data toast shows, and the empty adapter
                            // installed below still clears rows from an earlier query.
                            if (PB_listviewData.size() == 0) {//查無資料 Can't find data for PB list
                                Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                            }
                            // Rows are inflated from the application context, and
                            // notifyDataSetChanged makes the ListView rebuild them.
                            PBadapter = new MyPBAdapter(getApplication().getApplicationContext(), PB_listviewData);
                            lvPBList.setAdapter(PBadapter);
                            PBadapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TAG", "102:" + e.getMessage());
                    }
                    // First listing only: with at least one event, row 0 (where selectPosition
                    // starts) is played through a mode 3 URL request; with none, vv01 gets the
                    // controller as in case 101. A JSON error also lands here with an empty list.
                    if(!isInitBar) {
                        try {
                            if (PB_listviewData.size() > 0) {
                                showTVConnect();
                                fileName_h264 = PB_listviewData.get(0).getFilenameAllCH();
                                new GetPBMP4URLThread(fileName_h264, Msg02Handler, fleet_acc,fleet_pwd, 3).start();
                            } else {
                                vv01.setMediaController(mController);
                                vv01.setVideoURI(Uri.parse("https://cloud.example"));
                            }
                        } catch (Exception e) {
                        }
                        isInitBar = true;
                    }
                    break;
                // obj is JSON with STATUS and URL; a non-empty URL under "000" replaces whatever
                // vv01 is playing and starts it, without touching the other channels or the GPS
                // ticker.
                case 103://Play PB URL
                    String playBack_obj = (String) msg.obj;
                    try {
                        Log.i("TAG", "103:" + playBack_obj);
                        JSONObject json = new JSONObject(playBack_obj);
                        String status = json.getString("STATUS");
                        if (status.equals("000")) {
                            String urlString = json.getString("URL");
                            if (urlString != null && !urlString.equals("")) {
                                vv01.setVisibility(View.VISIBLE);
                                if (vv01.isPlaying()) {
                                    vv01.stopPlayback();
                                }
                                vv01.setVideoURI(Uri.parse(urlString));
                                vv01.start();
                                vv01.requestFocus();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TAG", "103:" + e.getMessage());
                    }
                    break;
                // Shows obj as text in a dialog that only its confirm button closes.
                case 104:
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String signinMsg = (String) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayBackCloudActivity.this)
                            .setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                            .setMessage(signinMsg)
                            .setNegativeButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    builder.show();
                    break;
                // obj lists the days that have recordings (YEAR, MONTH, DAY, DEVICE_ID). They only
                // recolour date spinner rows; listDate itself is not changed.
                case 105://Select Date to Query PB_listDate
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String pbDateObj = (String) msg.obj;
                    PB_listData = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(pbDateObj);
                        String status = json.getString("STATUS");
                        if (status.equals("000")) {
                            JSONArray pbList_arr = json.getJSONArray("DATA");
                            for (int i = 0; i < pbList_arr.length(); i++) {
                                JSONObject MAPObject = (JSONObject) pbList_arr.get(i);
                                String year = MAPObject.getString("YEAR");
                                String month = MAPObject.getString("MONTH");
                                String day = MAPObject.getString("DAY");
                                String deviceId = MAPObject.getString("DEVICE_ID");
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("YEAR", year);
                                map.put("MONTH", month);
                                map.put("DAY", day);
                                map.put("DEVICE_ID", deviceId);

                                PB_listData.add(map);
                            }
                            // Reversing changes only the order of PB_listData; MyAdapterDate
                            // searches it fully, so the order does not change which rows are
                            // coloured.
                            Collections.reverse(PB_listData);//Reverse List
                            SADate.notifyDataSetChanged();
                        }else{
                            Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TAG", "102:" + e.getMessage());
                    }
                    break;
                // obj lists the hours with recordings for one day, requested when a date is chosen
                // in spnDate; the maps only recolour time-slot rows.
                case 106://Select Date to Query PB_listTime
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String pbTimeObj = (String) msg.obj;
                    PB_listTime = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(pbTimeObj);
                        String status = json.getString("STATUS");
                        if (status.equals("000")) {
                            JSONArray pbList_arr = json.getJSONArray("DATA");
                            for (int i = 0; i < pbList_arr.length(); i++) {
                                JSONObject MAPObject = (JSONObject) pbList_arr.get(i);
                                String year = MAPObject.getString("YEAR");
                                String month = MAPObject.getString("MONTH");
                                String day = MAPObject.getString("DAY");
                                String hour = MAPObject.getString("HOUR");
                                String deviceId = MAPObject.getString("DEVICE_ID");
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("YEAR", year);
                                map.put("MONTH", month);
                                map.put("DAY", day);
                                map.put("HOUR", hour);
                                map.put("DEVICE_ID", deviceId);
                                PB_listTime.add(map);
                            }
                            Collections.reverse(PB_listTime);//Reverse List
                            SATime.notifyDataSetChanged();
                        }else{
                            Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TAG", "102:" + e.getMessage());
                    }
                    break;
                // Dismisses any progress dialog and shows obj as a toast when it is non-empty.
                case 205:
                    try {
                        if (progdialog != null) {
                            progdialog.dismiss();
                            progdialog = null;
                        }
                        String st = (String) msg.obj;
                        if (st != null && !st.equals("")) {
                            Toast.makeText(PlayBackCloudActivity.this, st, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Reply to the download URL request made by listDialogEvent: obj maps MP4_URL to
                // the per-channel URL array.
                case 5:
                    try {
                        HashMap rtnObj = (HashMap) msg.obj;
                        String rowGPS = (String) rtnObj.get("GPS_DATA");
                        rowGPS = rowGPS.replace("[\"", "");
                        rowGPS = rowGPS.replace("\"]", "");

                        String[] url = (String[]) rtnObj.get("MP4_URL");
                        // Copies eight entries, so an array shorter than eight throws here and
                        // ends in the failure toast below.
                        for (int i = 0; i < downloadFileNameURL.length; i++) {
                            downloadFileNameURL[i] = url[i];
                            Log.i("TAG", "pburl:" + downloadFileNameURL[i]);
                        }
                        // On success the progress dialog stays up; downVideo's worker ends it by
                        // sending 2 or 4, or downVideo dismisses it directly for the cancel row.
                        if (url.length > 0) {
                            downVideo(url);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    // Reached when the reply could not be read or held no URLs.
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.alert_msg12), Toast.LENGTH_LONG).show();
                    break;
                // Reply to a mode 3 request: obj maps GPS_DATA to the track text and MP4_URL to
                // the channel URLs. The map and stored track are cleared so the previous event's
                // path does not remain.
                case 3:
                    HashMap rtnObj = (HashMap) msg.obj;
                    strGPS = (String) rtnObj.get("GPS_DATA");
                    strGPS = strGPS.replace("[\"", "");
                    strGPS = strGPS.replace("\"]", "");
                    if (gmap != null) {
                        gmap.clear();
                    }
                    if (points != null) {
                        points.clear();
                    }
                    if (path != null) {
                        path.clear();
                    }

                    // Entries 0–7 are channels 1–8; the array needs at least eight entries, and an
                    // empty or null entry means that channel has no clip.
                    String[] url2 = (String[]) rtnObj.get("MP4_URL");

                    pburl = url2[0];
                    pburl2 = url2[1];
                    pburl3 = url2[2];
                    pburl4 = url2[3];
                    pburl5 = url2[4];
                    pburl6 = url2[5];
                    pburl7 = url2[6];
                    pburl8 = url2[7];

                    Log.i("TAG", "get All PB url");

                    // Starts each channel with a URL and marks it in PBisPlaying before the main
                    // view is chosen, so the listeners set next see which channels play.
                    getMP4Process();

                    // The lowest of channels 1–4 with a URL becomes main, so a main view n never
                    // has a playing channel below it; that is why each setVV0nisMainController
                    // drives only channels above n. If none of 1–4 has a URL, no main is chosen
                    // and MainVideoView keeps its previous value.
                    if (pburl != null && !pburl.equals("")) {
                        setVV01isMainController();
                        // Replaces the prepared listeners of the other views among 1–4, so a view
                        // that was main for an earlier event no longer restarts the other channels
                        // when it prepares.
                        setVideoViewListener(1);
                        MainVideoView = 1;
                    } else if (pburl2 != null && !pburl2.equals("")) {
                        setVV02isMainController();
                        setVideoViewListener(2);
                        MainVideoView = 2;
                    } else if (pburl3 != null && !pburl3.equals("")) {
                        setVV03isMainController();
                        setVideoViewListener(3);
                        MainVideoView = 3;
                    } else if (pburl4 != null && !pburl4.equals("")) {
                        setVV04isMainController();
                        setVideoViewListener(4);
                        MainVideoView = 4;
                    }
                    if (handler != null) {
                        // The GPS ticker starts one second after playback is requested, in place
                        // of any ticker still running for an earlier reply.
                        handler.removeCallbacks(runnablePB);
                        handler.postDelayed(runnablePB, 1000);//playback
                    }
                    break;
                // A download failed or had nothing to save; the channel branches also send this
                // when the chosen channel has no URL.
                case 4:
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.alert_msg12), Toast.LENGTH_LONG).show();
                    break;
                // Every requested file of a download was saved.
                case 2:
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_22), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_recode);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                this.fleet_acc = extras.getString("ACC");
                this.fleet_pwd = extras.getString("PWD");
                this.fleet_deviceid = extras.getString("IP");
                this.fleet_deviceName = extras.getString("Name");
                // Any value of at most 8 is taken, "0" included; a non-numeric value throws and
                // resets ch to "8", while the extras read before it keep their values.
                String tmpCH = extras.getString("allCH");
                if (tmpCH != null && !tmpCH.equals("")) {
                    if (Integer.valueOf(tmpCH) <= 8) {
                        ch = tmpCH;
                    }
                }
            } catch (Exception e) {
                ch = "8";
            }
        }
        llVideoView = (LinearLayout) findViewById(R.id.llVideoView);
        flmedia = (FrameLayout) findViewById(R.id.flmedia);
        ibBack = (ImageButton) findViewById(R.id.ibBack);
        llPage1 = (LinearLayout) findViewById(R.id.llPage1);

        llP01 = (LinearLayout) findViewById(R.id.llP01);
        llP101 = (LinearLayout) findViewById(R.id.llP101);
        RR01 = (RelativeLayout) findViewById(R.id.RR01);
        vv01 = (CustomVideoView) findViewById(R.id.vv01);

        llP201 = (LinearLayout) findViewById(R.id.llP201);
        RR02 = (RelativeLayout) findViewById(R.id.RR02);
        vv02 = (CustomVideoView) findViewById(R.id.vv02);

        llP02 = (LinearLayout) findViewById(R.id.llP02);
        llP301 = (LinearLayout) findViewById(R.id.llP301);
        RR03 = (RelativeLayout) findViewById(R.id.RR03);
        vv03 = (CustomVideoView) findViewById(R.id.vv03);

        llP401 = (LinearLayout) findViewById(R.id.llP401);
        RR04 = (RelativeLayout) findViewById(R.id.RR04);
        vv04 = (CustomVideoView) findViewById(R.id.vv04);

        llPage2 = (LinearLayout) findViewById(R.id.llPage2);
        llP03 = (LinearLayout) findViewById(R.id.llP03);
        llP501 = (LinearLayout) findViewById(R.id.llP501);
        RR05 = (RelativeLayout) findViewById(R.id.RR05);
        vv05 = (CustomVideoView) findViewById(R.id.vv05);

        llP601 = (LinearLayout) findViewById(R.id.llP601);
        RR06 = (RelativeLayout) findViewById(R.id.RR06);
        vv06 = (CustomVideoView) findViewById(R.id.vv06);

        llP04 = (LinearLayout) findViewById(R.id.llP04);
        llP701 = (LinearLayout) findViewById(R.id.llP701);
        RR07 = (RelativeLayout) findViewById(R.id.RR07);
        vv07 = (CustomVideoView) findViewById(R.id.vv07);

        llP801 = (LinearLayout) findViewById(R.id.llP801);
        RR08 = (RelativeLayout) findViewById(R.id.RR08);
        vv08 = (CustomVideoView) findViewById(R.id.vv08);

        llmapview = (LinearLayout) findViewById(R.id.llmapview);
        btnDate = (Button) findViewById(R.id.btnDate);
        spnDate = (Spinner) findViewById(R.id.spnDate);
        spnTime = (Spinner) findViewById(R.id.spnTime);
        ibtnQuery = (ImageButton) findViewById(R.id.ibtnQuery);
        lvPBList = (ListView) findViewById(R.id.lvList);

        tvConnect01 = (TextView) findViewById(R.id.tvConnect01);
        tvConnect02 = (TextView) findViewById(R.id.tvConnect02);
        tvConnect03 = (TextView) findViewById(R.id.tvConnect03);
        tvConnect04 = (TextView) findViewById(R.id.tvConnect04);

        ibChangeView = (ImageButton) findViewById(R.id.ibChangeView);
        // Starts with the video layer in front.
        isGPSView = false;//default view
        try {
            points = new ArrayList<LatLng>();
            points.clear();
            path = new ArrayList<LatLng>();
            path.clear();

            // The map arrives later through onMapReady; until then gmap is null, and getTrackGPS's
            // catch absorbs the error a draw would raise.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
            mapFragment.getMapAsync(this);

            // Only remembers a mismatch here; onResume shows the Play services prompt.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PlayBackCloudActivity.this);
            if (status != ConnectionResult.SUCCESS) {
                isPlayServiceNotMatch = true;
            }

        } catch (Exception e) {

        }
        initDate();
        initChannel_list();
        ButtonListenerSetting();
        // Keep the controller from hiding itself
        mController = new MediaController(PlayBackCloudActivity.this) {
            @Override
            public void hide() {
            }
        };
        // Makes the controller fill flmedia once onResume moves it there.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mController.setLayoutParams(lp);
        //取得螢幕寬 高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //get the width and height of screen
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;

        // The first query uses today's date and the slot initDate chose; its 102 reply also
        // autoplays the first event once.
        PBQuery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ViewGroup) mController.getParent()).removeView(mController);//move the controller into flmedia
        flmedia.addView(mController);
        rePlayVideo();

        if (isPlayServiceNotMatch) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            apiAvailability.makeGooglePlayServicesAvailable(this);
        }
    }

    @Override
    protected void onPause() {
        pauseVideo();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayVideo();
    }

    /**
     * Wires the back, layer-toggle, date, query and per-view touch handlers; onCreate calls it
     * after every view is found.
     */
    private void ButtonListenerSetting() {
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayBackCloudActivity.this.finish();
            }
        });

        // bringToFront raises the chosen layer without hiding the other, so playback and ticks
        // continue behind it.
        ibChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGPSView) {
                    isGPSView = false;
                    llVideoView.bringToFront();
                } else {
                    isGPSView = true;
                    llmapview.bringToFront();
                }
            }
        });


        // Choosing a date asks for that day's recorded hours (reply 106) to colour the slot
        // spinner; it does not list events, which waits for the query button. listTime always
        // holds 12 slots after initDate, and a listDate entry must read yyyy-MM-dd to split into
        // three parts.
        spnDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (listTime != null && listTime.size() > 0) {
                        String dateString = listDate.get(position);
                        if (dateString != null) {
                            String[] dateParts = dateString.split("-");
                            if (dateParts != null && dateParts.length == 3) {
                                getPBListDay(dateParts[0], dateParts[1], dateParts[2]);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // The picker opens on the date shown in the button, or on today if the text is empty or
        // cannot be parsed.
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat dateformat1 = new SimpleDateFormat();
                dateformat1.applyPattern("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                try {
                    if (!btnDate.getText().toString().equals("")) {
                        c.setTime(dateformat1.parse(btnDate.getText().toString()));
                    }
                } catch (Exception e) {
                }
                int mYear = c.get(Calendar.YEAR); // current year
                int mMonth = c.get(Calendar.MONTH); // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

                DatePickerDialog datePicker;
                datePicker = new DatePickerDialog(PlayBackCloudActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        String strYear = String.valueOf(year);
                        // DatePicker months count from 0, so month 4 becomes "05"; single-digit
                        // months and days get a leading zero to match the yyyy-MM-dd entries of
                        // listDate.
                        String strMonth = String.valueOf(month + 1);
                        String strDay = String.valueOf(day);
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        btnDate.setText(strYear + "-" + strMonth + "-" + strDay);
                        // The picked date selects the spinner row with the same text, so the next
                        // query uses it; a date outside listDate gives index -1.
                        spnDate.setSelection(listDate.indexOf(btnDate.getText().toString()));
                    }
                }, mYear, mMonth, mDay);

                datePicker.show();
            }
        });

        ibtnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PBQuery();
            }
        });

        // Each player's touches go to TouchProcessForVideoView with its channel number 1–8; the
        // listener returns true, so the player's own touch handling is never reached.
        vv01.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 1);
            }
        });

        vv02.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 2);
            }
        });

        vv03.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 3);
            }
        });

        vv04.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 4);
            }
        });

        vv05.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 5);
            }
        });

        vv06.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 6);
            }
        });

        vv07.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 7);
            }
        });

        vv08.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 8);
            }
        });
    }

    /**
     * Blanks the per-channel arrays, sets the date button to today, fills the twelve two-hour
     * slots and up to 30 dates, attaches both spinner adapters and selects the slot holding the
     * current hour.
     */
    private void initDate() {
        //初始化
        for (int i = 0; i < 8; i++) {
            url[i] = "";
            PBisPlaying[i] = "";
            onClickTime[i] = 0;
            fileName_h264[i] = "";
        }
        //DEFAULT DATE
        SimpleDateFormat dateformat1 = new SimpleDateFormat();
        dateformat1.applyPattern("yyyy-MM-dd");
        todayDate = dateformat1.format(new Date());
        btnDate.setText(todayDate);

        //TIME RANGE
        listTime = new ArrayList<>();
        listTime.add("00:00~02:00");
        listTime.add("02:00~04:00");
        listTime.add("04:00~06:00");
        listTime.add("06:00~08:00");
        listTime.add("08:00~10:00");
        listTime.add("10:00~12:00");
        listTime.add("12:00~14:00");
        listTime.add("14:00~16:00");
        listTime.add("16:00~18:00");
        listTime.add("18:00~20:00");
        listTime.add("20:00~22:00");
        listTime.add("22:00~24:00");
        //init date list
        listDate = new ArrayList<String>();
        // Dates come from CloudUtil.getOldDate(0..29); a failing call is skipped, so the list can
        // hold fewer than 30 entries, and the date spinner starts at entry 0.
        for (int i = 0; i < 30; i++) {
            try {
                String strDate = CloudUtil.getOldDate(i);
                listDate.add(strDate);
            } catch (Exception e) {

            }
        }
        try {
            if (listDate.size() > 0) {
                eDate = listDate.get(0).replace("-", "");//最新日期
                sDate = listDate.get(listDate.size() - 1).replace("-", "");//開始日期
            }
        } catch (Exception e) {

        }
        //init spinner
        SATime = new MyAdapterTime(this, listTime);
        // The adapters keep references to listTime and listDate; cases 105 and 106 only notify
        // them so rows are recoloured.
        SADate = new MyAdapterDate(this, listDate);
        spnTime.setAdapter(SATime);
        spnDate.setAdapter(SADate);

        // Selects the slot holding the current hour, which is hour / 2: hour 15 selects 7,
        // "14:00~16:00".
        if (listTime.size() > 0) {
            SimpleDateFormat dateformat2 = new SimpleDateFormat();
            dateformat2.applyPattern("HH");
            String strHH = dateformat2.format(new Date());
            int h = Integer.valueOf(strHH);
            switch (h) {
                case 0:
                case 1:
                    spnTime.setSelection(0);//00:00~02:00
                    break;
                case 2:
                case 3:
                    spnTime.setSelection(1);//02:00~04:00
                    break;
                case 4:
                case 5:
                    spnTime.setSelection(2);//04:00~06:00
                    break;
                case 6:
                case 7:
                    spnTime.setSelection(3);//06:00~08:00
                    break;
                case 8:
                case 9:
                    spnTime.setSelection(4);//08:00~10:00
                    break;
                case 10:
                case 11:
                    spnTime.setSelection(5);//10:00~12:00
                    break;
                case 12:
                case 13:
                    spnTime.setSelection(6);//12:00~14:00
                    break;
                case 14:
                case 15:
                    spnTime.setSelection(7);//14:00~16:00
                    break;
                case 16:
                case 17:
                    spnTime.setSelection(8);//16:00~18:00
                    break;
                case 18:
                case 19:
                    spnTime.setSelection(9);//18:00~20:00
                    break;
                case 20:
                case 21:
                    spnTime.setSelection(10);//20:00~22:00
                    break;
                case 22:
                case 23:
                    spnTime.setSelection(11);//22:00~24:00
                    break;
            }
        }
    }

    /**
     * Turns the chosen date and slot into start and end stamps (yyyyMMdd then HHmm) and runs login
     * and listing on a background thread; the reply reaches Msg02Handler as 102, or 101 on
     * failure.
     */
    private void PBQuery() {
        String selectedDate = spnDate.getSelectedItem().toString();
        selectedDate = selectedDate.replaceAll("-", "");
        int int_time = spnTime.getSelectedItemPosition();
        String sTime = "";
        String eTime = "";
        // Each slot ends at minute 59 of its second hour: slot 7 gives the selected date plus
        // "1400" through the date plus "1559".
        switch (int_time) {
            case 0:
                sTime = selectedDate + "0000";
                eTime = selectedDate + "0159";
                break;
            case 1:
                sTime = selectedDate + "0200";
                eTime = selectedDate + "0359";
                break;
            case 2:
                sTime = selectedDate + "0400";
                eTime = selectedDate + "0559";
                break;
            case 3:
                sTime = selectedDate + "0600";
                eTime = selectedDate + "0759";
                break;
            case 4:
                sTime = selectedDate + "0800";
                eTime = selectedDate + "0959";
                break;
            case 5:
                sTime = selectedDate + "1000";
                eTime = selectedDate + "1159";
                break;
            case 6:
                sTime = selectedDate + "1200";
                eTime = selectedDate + "1359";
                break;
            case 7:
                sTime = selectedDate + "1400";
                eTime = selectedDate + "1559";
                break;
            case 8:
                sTime = selectedDate + "1600";
                eTime = selectedDate + "1759";
                break;
            case 9:
                sTime = selectedDate + "1800";
                eTime = selectedDate + "1959";
                break;
            case 10:
                sTime = selectedDate + "2000";
                eTime = selectedDate + "2159";
                break;
            case 11:
                sTime = selectedDate + "2200";
                eTime = selectedDate + "2359";
                break;
        }
        // An empty device id, or a slot position outside 0–11 such as -1 with nothing selected,
        // shows a toast instead of querying.
        if (!sTime.equals("") && !eTime.equals("") && !fleet_deviceid.equals("")) {

            // Dismissed by case 101 or 102 when the reply arrives.
            progdialog = new ProgressDialog(PlayBackCloudActivity.this);
            progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progdialog.setMessage(getResources().getString(R.string.PlayBackPlayProgressMsg));
            progdialog.setCanceledOnTouchOutside(false);
            progdialog.show();
            final String fsTime = sTime;
            final String feTime = eTime;

            // what starts at 101 and becomes 102 only after the listing call returns. If
            // fleetLogin throws, obj is ""; if the listing call throws after a good login, obj is
            // still "Y" and case 101 shows the general sign-in error.
            Thread t = new Thread(){
                public void run() {
                    Message uiMsg = new Message();
                    String retObj = "";
                    uiMsg.what = 101;
                    try {
                        retObj = CloudUtil.fleetLogin(fleet_acc, fleet_pwd);
                        if(retObj.equals("Y")) {
                            retObj = CloudUtil.fleetPBQuery(fleet_deviceid, fsTime, feTime);
                            uiMsg.what = 102;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    uiMsg.obj = retObj;
                    Msg02Handler.sendMessage(uiMsg);
                }
            };
            t.start();
        } else {
            Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;
        if (gmap != null) {
            CameraUpdate zoomMap = CameraUpdateFactory.zoomTo(16);
            gmap.moveCamera(zoomMap);//curZoom
        }
    }

    private boolean DownloadFiles(final String urlDownload, boolean showMsg) {
        String[] allName = urlDownload.split("/");
        String filename = allName[allName.length - 1];
        File file = null;
        boolean saved = false;
        if (filename != null && filename.indexOf("mp4") >= 0) {
            DataInputStream in = null;
            FileOutputStream out = null;

            // A name with fewer than six parts is not downloaded, and saved stays false.
            String[] resultName = filename.split("__!!@@__");//FILE_NAME
            if (resultName.length >= 6) {
                String deviceID = resultName[0];//Device ID
                String eventDate = resultName[4];//EVENT DATE
                String ch = resultName[3];//CH

                // Example: part 4 "YYYY-MM-DD hh:mm" becomes "YYYY-MM-DD_hh-mm"; at 16 characters
                // index 10 is rewritten as '_' again, and channel 2 gives
                // "YYYY-MM-DD_hh-mm_00_ch2_D.mp4".
                eventDate = eventDate.replace("_", "-");
                eventDate = eventDate.replace(":", "-");
                eventDate = eventDate.replace(" ", "_");
                if (eventDate.length() == 16) {
                    eventDate = eventDate.substring(0, 10) + "_" + eventDate.substring(11);
                }
                eventDate = eventDate + "_00_ch" + ch + "_D.mp4";
                try {
                    InputStream is = new URL(urlDownload).openStream();
                    try {
                        in = new DataInputStream(is);
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        // Only DCIM/Camera is created here, with mkdir, so its parents must exist.
                        // The file is written under VacronMoto/videos, the folder the Saved tab
                        // lists, which is created with its parents.
                        File videosFolder = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                        if (!videosFolder.exists()) {
                            videosFolder.mkdir();
                        }
                        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String storagePath = "";
                        // Above API 29 the root is the public Downloads directory, otherwise the
                        // external storage root; the same relative folder is used under either.
                        if (Build.VERSION.SDK_INT > 29) {
                            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                            storagePath = root + "/VacronMoto/videos";
                        } else {
                            storagePath = root + "/VacronMoto/videos";
                        }

                        // mkdirs creates any missing parents; its result is not checked, so an
                        // uncreatable folder surfaces when FileOutputStream opens the file.
                        new File(storagePath).mkdirs();
                        file = new File(storagePath + "/" + eventDate);
                        out = new FileOutputStream(file);
                        // Copies in 1 KB chunks until read reports the end of the stream.
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                        out.flush();
                        out.close();
                        // Set only after the stream was flushed and closed without error, so a
                        // broken transfer leaves false.
                        saved = true;

                    } catch (Exception exOut) {
                        Log.e("TAG", "DownloadFiles exception:" + exOut.getMessage());
                        exOut.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception exi) {
                        }
                    }

                } catch (Exception ex) {
                    Log.e("TAG", "DownloadFiles exception:" + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception exi) {
                    }
                }

            }

            // Message 2 is sent when the whole file was saved, 4 when the copy failed or the name
            // lacks "mp4".
            if (showMsg) {
                Message msg = new Message();
                msg.what = saved ? 2 : 4;
                Msg02Handler.sendMessage(msg);
            }
        } else {
            if (showMsg) {
                Message msg = new Message();
                msg.what = 4;
                Msg02Handler.sendMessage(msg);
            }
        }
        // file is set as soon as the destination is named, so the media scan request goes out for
        // that path even when the copy stopped early.
        if (file != null) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        }
        return saved;
    }

    /**
     * Variant without messages: saves into DCIM/Camera as parts 0, 4 and 3 joined with "_" plus
     * ".mp4", with no character rewriting, and returns whether the copy finished.
     */
    private boolean DownloadFiles(final String urlDownload) {
        String[] allName = urlDownload.split("/");
        String filename = allName[allName.length - 1];
        if (filename != null && filename.indexOf("mp4") >= 0) {
            DataInputStream in = null;
            FileOutputStream out = null;
            File file = null;
            boolean success = false;
            String[] resultName = filename.split("__!!@@__");//FILE_NAME
            if (resultName.length >= 6) {
                String finalName = resultName[0] + "_" + resultName[4] + "_" + resultName[3] + ".mp4";
                try {
                    InputStream is = new URL(urlDownload).openStream();
                    try {
                        in = new DataInputStream(is);
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        File videosFolder = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                        if (!videosFolder.exists()) {
                            videosFolder.mkdir();
                        }
                        file = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + finalName);
                        out = new FileOutputStream(file);
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                        out.flush();
                        out.close();
                        success = true;

                    } catch (Exception exOut) {
                        Log.e("TAG", "DownloadFiles exception:" + exOut.getMessage());
                        exOut.printStackTrace();
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (Exception exi) {
                        }
                    }
                } catch (Exception ex) {
                    Log.e("TAG", "DownloadFiles exception:" + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    try {

                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception exi) {
                    }
                }
            }
            if (file != null) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * Sets a URI and calls start on each channel with a URL, marks it "Y", and for channels 1–4
     * puts the connecting text on its label until that view's prepared listener clears it.
     */
    private void getMP4Process() {
        if (pburl != null && !pburl.equals("")) {
            vv01.setVideoURI(Uri.parse(pburl));
            vv01.start();
            PBisPlaying[0] = "Y";
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
        }
        if (pburl2 != null && !pburl2.equals("")) {
            vv02.setVideoURI(Uri.parse(pburl2));
            vv02.start();
            PBisPlaying[1] = "Y";
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
        }
        if (pburl3 != null && !pburl3.equals("")) {
            vv03.setVideoURI(Uri.parse(pburl3));
            vv03.start();
            PBisPlaying[2] = "Y";
            tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
        }
        if (pburl4 != null && !pburl4.equals("")) {
            vv04.setVideoURI(Uri.parse(pburl4));
            vv04.start();
            PBisPlaying[3] = "Y";
            tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());
        }
        if (pburl5 != null && !pburl5.equals("")) {
            vv05.setVideoURI(Uri.parse(pburl5));
            vv05.start();
            PBisPlaying[4] = "Y";
        }
        if (pburl6 != null && !pburl6.equals("")) {
            vv06.setVideoURI(Uri.parse(pburl6));
            vv06.start();
            PBisPlaying[5] = "Y";
        }
        if (pburl7 != null && !pburl7.equals("")) {
            vv07.setVideoURI(Uri.parse(pburl7));
            vv07.start();
            PBisPlaying[6] = "Y";
        }
        if (pburl8 != null && !pburl8.equals("")) {
            vv08.setVideoURI(Uri.parse(pburl8));
            vv08.start();
            PBisPlaying[7] = "Y";
        }
    }

    /**
     * Called from runnablePB on the main thread, so runOnUiThread runs the body at once. Each call
     * rebuilds the whole map from points: the moving arrow marker, the red start marker and the
     * track line.
     */
    private void getTrackGPS() {//getTrackGPS
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no fix yet nothing is added or drawn.
                    if (mX == 0 || mY == 0) {
                        return;
                    } else {
                        mPos = new LatLng(mX, mY);
                    }

                    // The position is appended on every call even when unchanged, so the line
                    // collects repeated points while the track waits for its next sample.
                    points.add(mPos);
                    path.add(mPos);
                    gmap.moveCamera(CameraUpdateFactory.newLatLng(mPos));
                    marker = new MarkerOptions();
                    marker.position(mPos);
                    marker.title(addr);
                    marker.anchor(0.5f, 0.5f);
                    marker.draggable(false);
                    marker.visible(true);

                    // Sixteen sectors of about 22.5°, each centred on a compass point, pick arrows
                    // a1–a16 clockwise from north; for example 90 falls in 78.78–101.28 and gets
                    // a5. A negative heading matches no branch and keeps the default marker icon.
                    if (vAngle >= 348.78 || (0 <= vAngle && vAngle < 11.27)) {//north
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));
                    } else if (11.27 <= vAngle && vAngle < 33.78) {//n-n-e
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a2));
                    } else if (33.78 <= vAngle && vAngle < 56.28) {//north-east
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a3));
                    } else if (56.28 <= vAngle && vAngle < 78.78) {//east-n-e
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a4));
                    } else if (78.78 <= vAngle && vAngle < 101.28) {//east
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a5));
                    } else if (101.28 <= vAngle && vAngle < 123.78) {//east-s-e
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a6));
                    } else if (123.78 <= vAngle && vAngle < 146.28) {//south-east
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a7));
                    } else if (146.28 <= vAngle && vAngle < 168.78) {//s-s-e
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a8));
                    } else if (168.78 <= vAngle && vAngle < 191.28) {//south
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a9));
                    } else if (191.28 <= vAngle && vAngle < 213.78) {//south-s-w
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a10));
                    } else if (213.78 <= vAngle && vAngle < 236.28) {//south-west
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a11));
                    } else if (236.28 <= vAngle && vAngle < 258.78) {//w-s-w
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a12));
                    } else if (258.78 <= vAngle && vAngle < 281.28) {//west
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a13));
                    } else if (281.28 <= vAngle && vAngle < 303.78) {//west-n-w
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a14));
                    } else if (303.78 <= vAngle && vAngle < 326.28) {//north-west
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a15));
                    } else if (326.28 <= vAngle && vAngle < 348.78) {//n-n-w
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a16));
                    }
                    // The map is wiped and redrawn rather than updated, so markers from earlier
                    // ticks never pile up.
                    if (points.size() > 0) {
                        gmap.clear();
                    }
                    if (vName != null && !vName.equals("")) {
                        marker.title(vName);
                    }
                    gmap.addMarker(marker);

                    // The start marker always sits on the first stored point, which case 3,
                    // stopPlayVideo, rePlayVideo and each seek reset.
                    MarkerOptions markerS = new MarkerOptions();//Start Marker
                    start = points.get(0);
                    markerS.position(start);
                    markerS.title("Start");
                    markerS.visible(true);
                    markerS.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    gmap.addMarker(markerS);

                    // Draw tracker
                    for (int j = 0; j < path.size(); j++) {
                        PolylineOptions pFinal = new PolylineOptions();
                        pFinal.addAll(points);
                        Polyline TPM = gmap.addPolyline(pFinal.color(Color.RED));
                        TPM.setWidth(8f);
                    }
                } catch (Exception exx) {
                    exx.printStackTrace();
                    Log.i("MAP Error", String.valueOf(exx));
                }
            }
        });
    }

    /**
     * Logs in, asks for the recorded hours of one day and sends the reply as 106; a failed login
     * is only logged and no message is sent.
     */
    private void getPBListDay(final String Y, final String M, final String D) {
        Thread t = new Thread() {
            public void run() {
                try {
                    String retObj = "";
                    String resultLogin = CloudUtil.fleetLogin(fleet_acc , fleet_pwd);
                    if(resultLogin.equals("Y")){
                        retObj = CloudUtil.surPBQueryDay(fleet_deviceid, Y, M, D);
                        Message uiMsg = new Message();
                        uiMsg.what = 106;
                        uiMsg.obj = retObj;
                        Msg02Handler.sendMessage(uiMsg);

                    }else{
                        Log.d("TAG","getPBListDate fleetLogin err");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Same pattern for the whole sDate–eDate range, replying with 105.
     */
    private void getPBListDate() {
        Thread t = new Thread() {
            public void run() {
                try {
                    String retObj = "";
                    String resultLogin = CloudUtil.fleetLogin(fleet_acc , fleet_pwd);
                    if(resultLogin.equals("Y")){
                        retObj = CloudUtil.surPBQueryDate(fleet_deviceid, sDate, eDate);
                        Message uiMsg = new Message();
                        uiMsg.what = 105;
                        uiMsg.obj = retObj;
                        Msg02Handler.sendMessage(uiMsg);
                    }else{
                        Log.d("TAG","getPBListDate fleetLogin err");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Spinner adapter for listDate that inflates a new row on every call and colours a date found
     * in PB_listData. The match is exact text, so YEAR, MONTH and DAY from the server must be
     * zero-padded to equal a yyyy-MM-dd entry.
     */
    public class MyAdapterDate extends BaseAdapter implements SpinnerAdapter {
        private List<String> list;
        private Context context;

        public MyAdapterDate(Context context, List<String> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int index) {
            return this.list.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The closed spinner shows the arrow image, which the drop-down rows do not set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.myspinner, null);
            TextView data = (TextView) view.findViewById(R.id.text_time);
            ImageView imgDown = (ImageView) view.findViewById(R.id.image);
            data.setText(getItem(position).toString());
            imgDown.setVisibility(View.VISIBLE);

            try {
                if (PB_listData != null && PB_listData.size() > 0) {
                    for (int j = 0; j < PB_listData.size(); j++) {
                        String dateStr = PB_listData.get(j).get("YEAR") + "-" + PB_listData.get(j).get("MONTH") + "-" + PB_listData.get(j).get("DAY");
                        if (dateStr.equals(data.getText().toString())) {
                            data.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            break;
                        }
                    }
                }
            } catch (Exception e) {

            }
            return view;
        }

        /**
         * Drop-down rows use the same colouring as the closed view.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.myspinner, null);
            TextView data = (TextView) view.findViewById(R.id.text_time);
            data.setText(getItem(position).toString());


            try {
                if (PB_listData != null && PB_listData.size() > 0) {
                    for (int j = 0; j < PB_listData.size(); j++) {
                        String dateStr = PB_listData.get(j).get("YEAR") + "-" + PB_listData.get(j).get("MONTH") + "-" + PB_listData.get(j).get("DAY");
                        if (dateStr.equals(data.getText().toString())) {
                            data.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            break;
                        }
                    }
                }
            } catch (Exception e) {

            }
            return view;
        }
    }

    /**
     * Spinner adapter for the twelve slot strings; a slot is coloured when any hour in PB_listTime
     * falls inside it according to CloudUtil.compareTime.
     */
    public class MyAdapterTime extends BaseAdapter implements SpinnerAdapter {
        private List<String> list;
        private Context context;

        public MyAdapterTime(Context context, List<String> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int index) {
            return this.list.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.myspinner, null);
            TextView data = (TextView) view.findViewById(R.id.text_time);
            ImageView imgDown = (ImageView) view.findViewById(R.id.image);
            data.setText(getItem(position).toString());
            imgDown.setVisibility(View.VISIBLE);

            try {
                if (PB_listTime != null && PB_listTime.size() > 0) {
                    for (int j = 0; j < PB_listTime.size(); j++) {
                        String hour = PB_listTime.get(j).get("HOUR");
                        // Worked example: HOUR "09" gives "09:00:00", and the slot "08:00~10:00"
                        // gives the bounds "08:00:00" and "9:59:59". The outcome rests on
                        // CloudUtil.compareTime for both comparisons.
                        String targetH = String.format("%s:00:00", hour);
                        String range = getItem(position).toString();
                        String[] rangeSplit = range.split("~");

                        String s = rangeSplit[0] + ":00";
                        // The end bound is the slot's end hour minus one with no zero padding, so
                        // "02:00~04:00" gives "3:59:59" and "22:00~24:00" gives "23:59:59".
                        String e = (Integer.parseInt(rangeSplit[1].split(":")[0]) - 1) + ":59:59";
                        if (CloudUtil.compareTime(targetH, s) && CloudUtil.compareTime(e, targetH)) {
                            data.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            Log.d("TAG", " MyAdapterTime selectDate_color  ");
                            break;
                        }
                    }
                }
            } catch (Exception e) {

            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.myspinner, null);
            TextView data = (TextView) view.findViewById(R.id.text_time);
            data.setText(getItem(position).toString());

            try {
                if (PB_listTime != null && PB_listTime.size() > 0) {
                    for (int j = 0; j < PB_listTime.size(); j++) {
                        String hour = PB_listTime.get(j).get("HOUR");
                        String targetH = String.format("%s:00:00", hour);
                        String range = data.getText().toString();
                        String[] rangeSplit = range.split("~");

                        String s = rangeSplit[0] + ":00";
                        String e = (Integer.parseInt(rangeSplit[1].split(":")[0]) - 1) + ":59:59";
                        if (CloudUtil.compareTime(targetH, s) && CloudUtil.compareTime(e, targetH)) {
                            data.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            break;
                        }
                    }
                }
            } catch (Exception e) {

            }
            return view;
        }
    }

    /**
     * Current display width in pixels, read on every swipe check.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        return width;
    }

    /**
     * Makes all eight containers fill their cells by changing their params in place; the sizes
     * apply on the next layout pass, which the setLayoutParams calls made alongside request.
     */
    private void setRelativeLayoutToDefault() {
        RR01.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR01.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RR02.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR02.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RR03.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR03.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RR04.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR04.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RR05.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR05.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RR06.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR06.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RR07.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR07.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RR08.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        RR08.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Shrinks a container to 2 × 2 px; it is not set to GONE, so it stays in the view hierarchy.
     */
    private void setRelativeLayoutToMin(RelativeLayout RR) {
        android.view.ViewGroup.LayoutParams params = RR.getLayoutParams();

        params.height = 2;
        params.width = 2;

        RR.setLayoutParams(params);
    }

    /**
     * Maximises one channel: on its page it collapses the other row and the neighbouring cell to
     * weight 0 and shrinks the seven other containers. singleCH records the channel so a later
     * double tap calls setVideoViewUIMin instead.
     */
    private void setVideoViewUIMax(int ch) {
        singleCH = ch;//single CH
        // Same pattern for every channel: 1 hides llP02 and llP201, 3 hides llP01 and llP401, and
        // 5–8 do the same with llP03 and llP04.
        if (ch == 1) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP02.setLayoutParams(pa1);//隱藏

            llP201.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR02);

            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);

            setRelativeLayoutToMin(RR06);

            setRelativeLayoutToMin(RR07);

            setRelativeLayoutToMin(RR08);
        }
        if (ch == 2) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP02.setLayoutParams(pa1);//隱藏到0

            llP101.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR01);

            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);

            setRelativeLayoutToMin(RR06);

            setRelativeLayoutToMin(RR07);

            setRelativeLayoutToMin(RR08);
        }
        if (ch == 3) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP01.setLayoutParams(pa1);//隱藏

            llP401.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR01);

            setRelativeLayoutToMin(RR02);

            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);

            setRelativeLayoutToMin(RR06);

            setRelativeLayoutToMin(RR07);

            setRelativeLayoutToMin(RR08);
        }
        if (ch == 4) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP01.setLayoutParams(pa1);//隱藏

            llP301.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR01);

            setRelativeLayoutToMin(RR02);

            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR05);

            setRelativeLayoutToMin(RR06);

            setRelativeLayoutToMin(RR07);

            setRelativeLayoutToMin(RR08);
        }
        if (ch == 5) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP04.setLayoutParams(pa1);//隱藏

            llP601.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR01);

            setRelativeLayoutToMin(RR02);

            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR06);

            setRelativeLayoutToMin(RR07);

            setRelativeLayoutToMin(RR08);
        }
        if (ch == 6) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP04.setLayoutParams(pa1);//隱藏

            llP501.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR01);

            setRelativeLayoutToMin(RR02);

            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);

            setRelativeLayoutToMin(RR07);

            setRelativeLayoutToMin(RR08);
        }
        if (ch == 7) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP03.setLayoutParams(pa1);//隱藏

            llP801.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR01);

            setRelativeLayoutToMin(RR02);

            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);

            setRelativeLayoutToMin(RR06);

            setRelativeLayoutToMin(RR08);
        }
        if (ch == 8) {
            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
            pa1.weight = 0;
            llP03.setLayoutParams(pa1);//隱藏

            llP701.setLayoutParams(pa1);
            setRelativeLayoutToMin(RR01);

            setRelativeLayoutToMin(RR02);

            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);

            setRelativeLayoutToMin(RR06);

            setRelativeLayoutToMin(RR07);
        }
    }

    /**
     * Undoes setVideoViewUIMax for the same channel by giving the two collapsed layouts weight 1
     * again and resetting every container to full size.
     */
    private void setVideoViewUIMin(int ch) {
        singleCH = 0;//single CH

        if (ch == 1) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP02.setLayoutParams(pa);

            llP201.setLayoutParams(pa);
            setRelativeLayoutToDefault();
        }
        if (ch == 2) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP02.setLayoutParams(pa);

            llP101.setLayoutParams(pa);
            setRelativeLayoutToDefault();
        }
        if (ch == 3) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP01.setLayoutParams(pa);

            llP401.setLayoutParams(pa);
            setRelativeLayoutToDefault();
        }
        if (ch == 4) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP01.setLayoutParams(pa);

            llP301.setLayoutParams(pa);
            setRelativeLayoutToDefault();
        }
        if (ch == 5) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP04.setLayoutParams(pa);

            llP601.setLayoutParams(pa);
            setRelativeLayoutToDefault();
        }
        if (ch == 6) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP04.setLayoutParams(pa);

            llP501.setLayoutParams(pa);
            setRelativeLayoutToDefault();
        }
        if (ch == 7) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP03.setLayoutParams(pa);

            llP801.setLayoutParams(pa);
            setRelativeLayoutToDefault();
        }
        if (ch == 8) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -1);

            pa.weight = 1;
            llP03.setLayoutParams(pa);

            llP701.setLayoutParams(pa);
            setRelativeLayoutToDefault();

        }
    }

    /**
     * Handles touches on channel ch. With no channel maximised, a one-finger swipe of at least a
     * sixth of the screen width toggles the page, and two ups within 300 ms on one view maximise
     * it; while maximised, a double tap restores the grid. Always returns true.
     */
    private boolean TouchProcessForVideoView(MotionEvent event, int ch) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    move = false;
                } else {
                    move = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                if (singleCH == 0) {//頁面切換
                    // Example: on a 1080 px wide screen the threshold is 180 px, so a move from x
                    // 500 to 700 pages; both directions perform the same toggle.
                    if (move && upX >= (downX + (getScreenWidth() / 6))) {
                        if (page == 1) {
                            page = 2;
                            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
                            pa1.weight = 0;
                            llPage1.setLayoutParams(pa1);//hide page1
                            LinearLayout.LayoutParams pa2 = new LinearLayout.LayoutParams(-1, -1);
                            pa2.weight = 1;
                            llPage2.setLayoutParams(pa2);//show page2
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR01);
                            setRelativeLayoutToMin(RR02);
                            setRelativeLayoutToMin(RR03);
                            setRelativeLayoutToMin(RR04);
                            Toast.makeText(this, "視窗 5~8", Toast.LENGTH_SHORT).show();
                        } else {
                            page = 1;
                            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
                            pa1.weight = 0;
                            llPage2.setLayoutParams(pa1);
                            LinearLayout.LayoutParams pa2 = new LinearLayout.LayoutParams(-1, -1);
                            pa2.weight = 1;
                            llPage1.setLayoutParams(pa2);
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR05);
                            setRelativeLayoutToMin(RR06);
                            setRelativeLayoutToMin(RR07);
                            setRelativeLayoutToMin(RR08);
                            Toast.makeText(this, "視窗 1~4", Toast.LENGTH_SHORT).show();
                        }
                    } else if (move && upX <= (downX - (getScreenWidth() / 6))) {
                        if (page == 1) {
                            page = 2;
                            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
                            pa1.weight = 0;
                            llPage1.setLayoutParams(pa1);//hide page1
                            LinearLayout.LayoutParams pa2 = new LinearLayout.LayoutParams(-1, -1);
                            pa2.weight = 1;
                            llPage2.setLayoutParams(pa2);//show page2
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR01);
                            setRelativeLayoutToMin(RR02);
                            setRelativeLayoutToMin(RR03);
                            setRelativeLayoutToMin(RR04);
                            Toast.makeText(this, "視窗 5~8", Toast.LENGTH_SHORT).show();
                        } else {
                            page = 1;
                            LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(0, 0);
                            pa1.weight = 0;
                            llPage2.setLayoutParams(pa1);
                            LinearLayout.LayoutParams pa2 = new LinearLayout.LayoutParams(-1, -1);
                            pa2.weight = 1;
                            llPage1.setLayoutParams(pa2);
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR05);
                            setRelativeLayoutToMin(RR06);
                            setRelativeLayoutToMin(RR07);
                            setRelativeLayoutToMin(RR08);
                            Toast.makeText(this, "視窗 1~4", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A short move or a plain tap falls through to the double-tap check,
                        // measured from this channel's previous ACTION_UP.
                        long time = new Date().getTime();
                        long clicktime = time - onClickTime[(ch - 1)];
                        if (clicktime < 300) {//click
                            setVideoViewUIMax(ch);
                        }
                    }
                } else {//單一CH
                    // While a channel is maximised swipes do nothing.
                    long time = new Date().getTime();
                    long clicktime = time - onClickTime[(ch - 1)];
                    if (clicktime < 300) {//click
                        setVideoViewUIMin(ch);
                    }
                }
                move = false;
                // Recorded on every up, swipes included, and cleared move ends the gesture.
                onClickTime[(ch - 1)] = new Date().getTime();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Makes vv01 the master: its play and pause buttons start or pause every other channel marked
     * "Y", its prepared listener shows the controller and starts those channels, and its seek
     * listener moves them and Gindex to the same relative position.
     */
    private void setVV01isMainController() {//Set VideoView01 become Main Control
        vv01.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG", "setPlayPauseListener Play");
                if (PBisPlaying[1].equals("Y") && !vv02.isPlaying()) {
                    vv02.start();
                    Log.i("TAG", " vv02.start");
                }
                if (PBisPlaying[2].equals("Y") && !vv03.isPlaying()) {
                    vv03.start();
                    Log.i("TAG", " vv03.start");
                }
                if (PBisPlaying[3].equals("Y") && !vv04.isPlaying()) {
                    vv04.start();
                    Log.i("TAG", " vv04.start");
                }
                if (PBisPlaying[4].equals("Y") && !vv05.isPlaying()) {
                    vv05.start();
                    Log.i("TAG", " vv05.start");
                }
                if (PBisPlaying[5].equals("Y") && !vv06.isPlaying()) {
                    vv06.start();
                    Log.i("TAG", " vv06.start");
                }
                if (PBisPlaying[6].equals("Y") && !vv07.isPlaying()) {
                    vv07.start();
                    Log.i("TAG", " vv07.start");
                }
                if (PBisPlaying[7].equals("Y") && !vv08.isPlaying()) {
                    vv08.start();
                    Log.i("TAG", " vv08.start");
                }
            }

            @Override
            public void onPause() {
                Log.i("TAG", "setPlayPauseListener Pause");
                if (PBisPlaying[1].equals("Y")) {
                    vv02.pause();
                }
                if (PBisPlaying[2].equals("Y")) {
                    vv03.pause();
                }
                if (PBisPlaying[3].equals("Y")) {
                    vv04.pause();
                }
                if (PBisPlaying[4].equals("Y")) {
                    vv05.pause();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.pause();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.pause();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.pause();
                }
            }
        });
        vv01.setMediaController(mController);
        vv01.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // vv01 starts as soon as it is prepared, so the first event plays without a tap.
                mediaPlayer.start();
                try {
                    vv01.setMediaController(mController);
                    // show(0) keeps the bar up with no timeout; together with the empty hide
                    // override in onCreate it never disappears.
                    mController.show(0);
                } catch (Exception ex) {

                }
                tvConnect01.setText("");
                tvConnect01.setVisibility(View.GONE);
                // Only vv01's prepared listener starts the other channels; the prepared listeners
                // for mains 2–4 only clear their own label.
                if (PBisPlaying[1].equals("Y")) {
                    vv02.start();
                }
                if (PBisPlaying[2].equals("Y")) {
                    vv03.start();
                }
                if (PBisPlaying[3].equals("Y")) {
                    vv04.start();
                }
                if (PBisPlaying[4].equals("Y")) {
                    vv05.start();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.start();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.start();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.start();
                }

                // Registered on each prepare, so the current MediaPlayer behind vv01 always
                // carries it.
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        int currentTime = vv01.getCurrentPosition();
                        int maxTime = vv01.getDuration();
                        int mcount = currentTime / 1000;

                        try {
                            String[] allGPS_data = strGPS.split("\",\"");
                            // Gindex becomes the first sample whose time is at or after the new
                            // second; if every sample is earlier, or a time fails to parse first,
                            // Gindex keeps its value.
                            for (int i = 0; i < allGPS_data.length; i++) {
                                String[] timedata = allGPS_data[i].split(":");
                                if (mcount <= Double.parseDouble(timedata[0])) {
                                    Gindex = i;
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }
                        // The drawn track restarts from the new point instead of connecting across
                        // the jump; mX and mY keep the last fix until the next sample is consumed.
                        gmap.clear();
                        points.clear();
                        path.clear();
                        // Other channels seek by fraction, not by ms, because each has its own
                        // duration. Example: vv01 at 30000 of 60000 ms gives 0.5, so a 58000 ms
                        // vv02 seeks to 29000.
                        float per = (float) currentTime / (float) maxTime;
                        Log.d("TAG", "duration = " + maxTime + "   currentPosition =" + currentTime + "   per =" + per);
                        if (PBisPlaying[1].equals("Y")) {
                            maxTime = vv02.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv02.seekTo(currentTime);
                        }
                        if (PBisPlaying[2].equals("Y")) {
                            maxTime = vv03.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv03.seekTo(currentTime);
                        }
                        if (PBisPlaying[3].equals("Y")) {
                            maxTime = vv04.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv04.seekTo(currentTime);
                        }
                        if (PBisPlaying[4].equals("Y")) {
                            maxTime = vv05.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv05.seekTo(currentTime);
                        }
                        if (PBisPlaying[5].equals("Y")) {
                            maxTime = vv06.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv06.seekTo(currentTime);
                        }
                        if (PBisPlaying[6].equals("Y")) {
                            maxTime = vv07.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv07.seekTo(currentTime);
                        }
                        if (PBisPlaying[7].equals("Y")) {
                            maxTime = vv08.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv08.seekTo(currentTime);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same master role for vv02, driving only channels 3–8, since case 3 chooses vv02 only when
     * channel 1 has no URL.
     */
    private void setVV02isMainController() {//Set VideoView02 become Main Control
        vv02.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG", "setPlayPauseListener 2 Play");
                if (PBisPlaying[2].equals("Y")) {
                    vv03.start();
                }
                if (PBisPlaying[3].equals("Y")) {
                    vv04.start();
                }
                if (PBisPlaying[4].equals("Y")) {
                    vv05.start();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.start();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.start();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.start();
                }
            }

            @Override
            public void onPause() {
                Log.i("TAG", "setPlayPauseListener 2 Pause");
                if (PBisPlaying[2].equals("Y")) {
                    vv03.pause();
                }
                if (PBisPlaying[3].equals("Y")) {
                    vv04.pause();
                }
                if (PBisPlaying[4].equals("Y")) {
                    vv05.pause();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.pause();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.pause();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.pause();
                }
            }
        });
        vv02.setMediaController(mController);
        vv02.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                try {
                    vv02.setMediaController(mController);
                    mController.show(0);
                } catch (Exception ex) {

                }
                tvConnect02.setText("");
                tvConnect02.setVisibility(View.GONE);

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        int currentTime = vv02.getCurrentPosition();
                        int maxTime = vv02.getDuration();
                        int mcount = currentTime / 1000;

                        try {
                            String[] allGPS_data = strGPS.split("\",\"");
                            for (int i = 0; i < allGPS_data.length; i++) {
                                String[] timedata = allGPS_data[i].split(":");
                                if (mcount <= Double.parseDouble(timedata[0])) {
                                    Gindex = i;
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }

                        gmap.clear();
                        points.clear();
                        path.clear();
                        float per = (float) currentTime / (float) maxTime;
                        if (PBisPlaying[2].equals("Y")) {
                            maxTime = vv03.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv03.seekTo(currentTime);
                        }
                        if (PBisPlaying[3].equals("Y")) {
                            maxTime = vv04.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv04.seekTo(currentTime);
                        }
                        if (PBisPlaying[4].equals("Y")) {
                            maxTime = vv05.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv05.seekTo(currentTime);
                        }
                        if (PBisPlaying[5].equals("Y")) {
                            maxTime = vv06.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv06.seekTo(currentTime);
                        }
                        if (PBisPlaying[6].equals("Y")) {
                            maxTime = vv07.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv07.seekTo(currentTime);
                        }
                        if (PBisPlaying[7].equals("Y")) {
                            maxTime = vv08.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv08.seekTo(currentTime);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same master role for vv03, driving channels 4–8.
     */
    private void setVV03isMainController() {//Set VideoView03 become Main Control
        vv03.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG", "setPlayPauseListener 3 Play");
                if (PBisPlaying[3].equals("Y")) {
                    vv04.start();
                }
                if (PBisPlaying[4].equals("Y")) {
                    vv05.start();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.start();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.start();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.start();
                }
            }

            @Override
            public void onPause() {
                Log.i("TAG", "setPlayPauseListener 3 Pause");
                if (PBisPlaying[3].equals("Y")) {
                    vv04.pause();
                }
                if (PBisPlaying[4].equals("Y")) {
                    vv05.pause();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.pause();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.pause();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.pause();
                }
            }
        });
        vv03.setMediaController(mController);
        vv03.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                try {
                    vv03.setMediaController(mController);
                    mController.show(0);
                } catch (Exception ex) {

                }
                tvConnect03.setText("");
                tvConnect03.setVisibility(View.GONE);

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        int currentTime = vv03.getCurrentPosition();
                        int maxTime = vv03.getDuration();
                        int mcount = currentTime / 1000;

                        try {
                            String[] allGPS_data = strGPS.split("\",\"");
                            for (int i = 0; i < allGPS_data.length; i++) {
                                String[] timedata = allGPS_data[i].split(":");
                                if (mcount <= Double.parseDouble(timedata[0])) {
                                    Gindex = i;
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }
                        gmap.clear();
                        points.clear();
                        path.clear();
                        float per = (float) currentTime / (float) maxTime;
                        if (PBisPlaying[3].equals("Y")) {
                            maxTime = vv04.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv04.seekTo(currentTime);
                        }
                        if (PBisPlaying[4].equals("Y")) {
                            maxTime = vv05.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv05.seekTo(currentTime);
                        }
                        if (PBisPlaying[5].equals("Y")) {
                            maxTime = vv06.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv06.seekTo(currentTime);
                        }
                        if (PBisPlaying[6].equals("Y")) {
                            maxTime = vv07.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv07.seekTo(currentTime);
                        }
                        if (PBisPlaying[7].equals("Y")) {
                            maxTime = vv08.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv08.seekTo(currentTime);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same master role for vv04, driving channels 5–8.
     */
    private void setVV04isMainController() {//Set VideoView04 become Main Control
        vv04.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG", "setPlayPauseListener 4 Play");
                if (PBisPlaying[4].equals("Y")) {
                    vv05.start();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.start();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.start();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.start();
                }
            }

            @Override
            public void onPause() {
                Log.i("TAG", "setPlayPauseListener 4 Pause");
                if (PBisPlaying[4].equals("Y")) {
                    vv05.pause();
                }
                if (PBisPlaying[5].equals("Y")) {
                    vv06.pause();
                }
                if (PBisPlaying[6].equals("Y")) {
                    vv07.pause();
                }
                if (PBisPlaying[7].equals("Y")) {
                    vv08.pause();
                }
            }
        });
        vv04.setMediaController(mController);
        vv04.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                try {
                    vv04.setMediaController(mController);
                    mController.show(0);
                } catch (Exception ex) {

                }
                tvConnect04.setText("");
                tvConnect04.setVisibility(View.GONE);

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        int currentTime = vv04.getCurrentPosition();
                        int maxTime = vv04.getDuration();
                        int mcount = currentTime / 1000;
                        try {
                            String[] allGPS_data = strGPS.split("\",\"");
                            for (int i = 0; i < allGPS_data.length; i++) {
                                String[] timedata = allGPS_data[i].split(":");
                                if (mcount <= Double.parseDouble(timedata[0])) {
                                    Gindex = i;
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }
                        gmap.clear();
                        points.clear();
                        path.clear();
                        float per = (float) currentTime / (float) maxTime;
                        if (PBisPlaying[4].equals("Y")) {
                            maxTime = vv05.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv05.seekTo(currentTime);
                        }
                        if (PBisPlaying[5].equals("Y")) {
                            maxTime = vv06.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv06.seekTo(currentTime);
                        }
                        if (PBisPlaying[6].equals("Y")) {
                            maxTime = vv07.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv07.seekTo(currentTime);
                        }
                        if (PBisPlaying[7].equals("Y")) {
                            maxTime = vv08.getDuration();
                            currentTime = Math.round(maxTime * per);
                            vv08.seekTo(currentTime);
                        }
                    }
                });
            }
        });
    }


    /**
     * For the non-main views among 1–4 the prepared listener only hides the connecting label; each
     * of the eight views gets an error listener.
     */
    private void setVideoViewListener(int mainView) {//Set Video View Listener
        if (mainView != 1) {
            vv01.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    tvConnect01.setText("");
                    tvConnect01.setVisibility(View.GONE);
                }
            });
        }
        if (mainView != 2) {
            vv02.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    tvConnect02.setText("");
                    tvConnect02.setVisibility(View.GONE);
                }
            });
        }
        if (mainView != 3) {
            vv03.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    tvConnect03.setText("");
                    tvConnect03.setVisibility(View.GONE);
                }
            });
        }
        if (mainView != 4) {
            vv04.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    tvConnect04.setText("");
                    tvConnect04.setVisibility(View.GONE);
                }
            });
        }


        // Returning true marks the error handled, so VideoView shows no error dialog of its own
        // and no completion callback follows; reset leaves that player idle until a new URI is
        // set.
        vv01.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv02.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv03.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv04.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv05.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv06.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv07.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv08.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                player.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    /**
     * Download entry from an event row: the chosen row is stored in selectDownloadItem and a mode
     * 5 request for that event's file names follows, whose reply (case 5) hands the URLs to
     * downVideo. The cancel row also makes the request.
     */
    private void listDialogEvent(String[] filenameAllCH) {
        selectDownloadItem = -1;
        AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
        listDlg.setItems(channel_list.toArray(new String[channel_list.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // With ch 1 or more the list has at least three rows ("all", one channel, cancel),
                // so the guard passes; with ch "0" only the cancel row exists and no request is
                // made.
                if (channel_list != null && channel_list.size() >= 3) {
                    dialog.dismiss();//cancel
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    selectDownloadItem = pos;
                    progdialog = new ProgressDialog(PlayBackCloudActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setMessage(getResources().getText(R.string.Download03).toString());
                    progdialog.setCanceledOnTouchOutside(false);
                    progdialog.show();
                    new GetPBMP4URLThread(filenameAllCH, Msg02Handler, fleet_acc,fleet_pwd, 5).start();
                }
            }
        }).show();
    }

    /**
     * Variant that saves from the URLs already held for the playing event (pburl..pburl8) without
     * a new request: position 0 saves all, 1–8 one channel when ch allows, anything else closes
     * the progress dialog.
     */
    private void listDialogEvent() {
        AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
        listDlg.setItems(channel_list.toArray(new String[channel_list.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if (channel_list != null && channel_list.size() >= 3) {
                    dialog.dismiss();//cancel
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    progdialog = new ProgressDialog(PlayBackCloudActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setMessage(getResources().getText(R.string.Download03).toString());
                    progdialog.setCanceledOnTouchOutside(false);
                    progdialog.show();

                    // Each branch downloads off the main thread and sends 4 itself when the chosen
                    // channel has no URL.
                    if (pos == 0) {//Download All
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl != null && !pburl.equals("")) {
                                    DownloadAllFiles();
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 1) {//CH1
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl != null && !pburl.equals("")) {
                                    DownloadFiles(pburl, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 2 && Integer.valueOf(ch) >= 2) {//CH2
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl2 != null && !pburl2.equals("")) {
                                    DownloadFiles(pburl2, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 3 && Integer.valueOf(ch) >= 3) {//CH3
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl3 != null && !pburl3.equals("")) {
                                    DownloadFiles(pburl3, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 4 && Integer.valueOf(ch) >= 4) {//CH4
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl4 != null && !pburl4.equals("")) {
                                    DownloadFiles(pburl4, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 5 && Integer.valueOf(ch) >= 5) {//CH5
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl5 != null && !pburl5.equals("")) {
                                    DownloadFiles(pburl5, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 6 && Integer.valueOf(ch) >= 6) {//CH6
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl6 != null && !pburl6.equals("")) {
                                    DownloadFiles(pburl6, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 7 && Integer.valueOf(ch) >= 7) {//CH7
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl7 != null && !pburl7.equals("")) {
                                    DownloadFiles(pburl7, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else if (pos == 8 && Integer.valueOf(ch) >= 8) {//CH8
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (pburl8 != null && !pburl8.equals("")) {
                                    DownloadFiles(pburl8, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else {
                        // Cancel row, or a channel number above ch.
                        progdialog.dismiss();
                    }
                }
            }
        }).show();
    }

    /**
     * The downloads run one after another on the calling thread with showMsg false, and a single
     * message reports completion: 2 when every file was saved, else 4.
     */
    private void DownloadAllFiles() {
        // The non-short-circuit &= keeps every remaining channel running after a failure.
        boolean saved = true;
        if (pburl != null && !pburl.equals("")) {
            saved &= DownloadFiles(pburl, false);
        }
        if (pburl2 != null && !pburl2.equals("")) {
            saved &= DownloadFiles(pburl2, false);
        }
        if (pburl3 != null && !pburl3.equals("")) {
            saved &= DownloadFiles(pburl3, false);
        }
        if (pburl4 != null && !pburl4.equals("")) {
            saved &= DownloadFiles(pburl4, false);
        }
        if (pburl5 != null && !pburl5.equals("")) {
            saved &= DownloadFiles(pburl5, false);
        }
        if (pburl6 != null && !pburl6.equals("")) {
            saved &= DownloadFiles(pburl6, false);
        }
        if (pburl7 != null && !pburl7.equals("")) {
            saved &= DownloadFiles(pburl7, false);
        }
        if (pburl8 != null && !pburl8.equals("")) {
            saved &= DownloadFiles(pburl8, false);
        }
        Message msg = new Message();
        msg.what = saved ? 2 : 4;
        Msg02Handler.sendMessage(msg);
    }

    /**
     * Clears PBisPlaying first so the main view's listeners stop driving channels, stops each view
     * that is playing, resets the GPS state and removes the ticker. A paused view is not stopped,
     * since isPlaying is false for it.
     */
    private void stopPlayVideo() {
        try {
            for (int i = 0; i < PBisPlaying.length; i++) {
                PBisPlaying[i] = "";//init playing state
            }
            if (vv01.isPlaying()) {
                vv01.stopPlayback();
            }
            if (vv02.isPlaying()) {
                vv02.stopPlayback();
            }
            if (vv03.isPlaying()) {
                vv03.stopPlayback();
            }
            if (vv04.isPlaying()) {
                vv04.stopPlayback();
            }
            if (vv05.isPlaying()) {
                vv05.stopPlayback();
            }
            if (vv06.isPlaying()) {
                vv06.stopPlayback();
            }
            if (vv07.isPlaying()) {
                vv07.stopPlayback();
            }
            if (vv08.isPlaying()) {
                vv08.stopPlayback();
            }

            if (handler != null) {
                try {
                    Gindex = 0;
                    mX = 0;
                    mY = 0;
                    if (gmap != null) {
                        gmap.clear();
                    }
                    if (points != null) {
                        points.clear();
                    }
                    if (path != null) {
                        path.clear();
                    }
                } catch (Exception xx) {

                }
                if (handler != null) {
                    handler.removeCallbacks(runnablePB);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * This only restarts the GPS ticker, and only when the main channel had been started. The
     * track restarts at sample 0 and then advances one sample per 3 s tick, so it catches up
     * gradually.
     */
    private void rePlayVideo() {
        try {
            // MainVideoView 1–4 gives index 0–3; before any event has played every entry is "" and
            // nothing is posted.
            if (PBisPlaying[MainVideoView - 1].equals("Y")) {
                try {
                    Gindex = 0;
                    mX = 0;
                    mY = 0;
                    if (gmap != null) {
                        gmap.clear();
                    }
                    if (points != null) {
                        points.clear();
                    }
                    if (path != null) {
                        path.clear();
                    }
                } catch (Exception xx) {

                }
                if (handler != null) {
                    // No removeCallbacks is needed here because pauseVideo in onPause already
                    // removed the ticker.
                    handler.postDelayed(runnablePB, 1000);//playback
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Pauses only views that are playing and removes the ticker; PBisPlaying is kept so
     * rePlayVideo can tell whether to restart.
     */
    private void pauseVideo() {
        try {
            if (vv01.isPlaying()) {
                vv01.pause();
            }
            if (vv02.isPlaying()) {
                vv02.pause();
            }
            if (vv03.isPlaying()) {
                vv03.pause();
            }
            if (vv04.isPlaying()) {
                vv04.pause();
            }
            if (vv05.isPlaying()) {
                vv05.pause();
            }
            if (vv06.isPlaying()) {
                vv06.pause();
            }
            if (vv07.isPlaying()) {
                vv07.pause();
            }
            if (vv08.isPlaying()) {
                vv08.pause();
            }
            if (handler != null) {
                handler.removeCallbacks(runnablePB);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Cleared before each event request so the next case 3 reply fully replaces them.
     */
    private void initPBurl() {
        pburl = "";
        pburl2 = "";
        pburl3 = "";
        pburl4 = "";
        pburl5 = "";
        pburl6 = "";
        pburl7 = "";
        pburl8 = "";
    }

    /**
     * Makes labels 1–4 visible and sets the connecting text on the first min(ch, 4); labels above
     * ch become visible with whatever text they last held. Each label is hidden again by its
     * view's prepared listener.
     */
    private void showTVConnect() {
        //tvConnect01~04
        tvConnect01.setVisibility(View.VISIBLE);
        tvConnect02.setVisibility(View.VISIBLE);
        tvConnect03.setVisibility(View.VISIBLE);
        tvConnect04.setVisibility(View.VISIBLE);
        if (Integer.valueOf(ch) >= 4) {
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());

        } else if (Integer.valueOf(ch) >= 3) {
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());

        } else if (Integer.valueOf(ch) >= 2) {
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());

        } else if (Integer.valueOf(ch) >= 1) {
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
        }
    }

    /**
     * Example: ch "3" gives "all", channel 1, channel 2, channel 3, cancel. The cancel row is
     * added even when ch is empty or not positive.
     */
    private void initChannel_list() {
        if (ch != null && !ch.equals("") && Integer.valueOf(ch) > 0) {
            channel_list.clear();
            channel_list.add(getString(R.string.all));
            for (int i = 0; i < Integer.valueOf(ch); i++) {
                channel_list.add(getString(R.string.channel) + " " + (i + 1));
            }
        }
        channel_list.add(getString(R.string.cancel));
    }


    /**
     * Runs on the main thread from case 5 and starts one worker for the chosen row: row 0 saves
     * all, row n saves url[n - 1] when n ≤ ch, and any other row (cancel) dismisses the progress
     * dialog at once.
     */
    private void downVideo(final String[] url) {
        if (selectDownloadItem == 0) {//Download All
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    // Row 0 checks only channel 1's URL; an empty first entry reports failure even
                    // when later channels have clips.
                    if (allUrl != null && !allUrl[0].equals("")) {
                        Log.d("TAG", " Download All");
                        DownloadAllFiles(url);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else if (selectDownloadItem == 1) {//CH1
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[0] != null && !allUrl[0].equals("")) {
                        Log.d("TAG", " Download CH1");
                        DownloadFiles(url[0], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();

        } else if (selectDownloadItem == 2 && Integer.valueOf(ch) >= 2) {//CH2
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[1] != null && !allUrl[1].equals("")) {
                        Log.d("TAG", " Download CH2");
                        DownloadFiles(url[1], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else if (selectDownloadItem == 3 && Integer.valueOf(ch) >= 3) {//CH3
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[2] != null && !allUrl[2].equals("")) {
                        Log.d("TAG", " Download CH3");
                        DownloadFiles(url[2], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else if (selectDownloadItem == 4 && Integer.valueOf(ch) >= 4) {//CH4
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[3] != null && !allUrl[3].equals("")) {
                        Log.d("TAG", " Download CH4");
                        DownloadFiles(url[3], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else if (selectDownloadItem == 5 && Integer.valueOf(ch) >= 5) {//CH5
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[4] != null && !allUrl[4].equals("")) {
                        Log.d("TAG", " Download CH5");
                        DownloadFiles(url[4], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else if (selectDownloadItem == 6 && Integer.valueOf(ch) >= 6) {//CH6
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[5] != null && !allUrl[5].equals("")) {
                        Log.d("TAG", " Download CH6");
                        DownloadFiles(url[5], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else if (selectDownloadItem == 7 && Integer.valueOf(ch) >= 7) {//CH7
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[6] != null && !allUrl[6].equals("")) {
                        Log.d("TAG", " Download CH7");
                        DownloadFiles(url[6], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else if (selectDownloadItem == 8 && Integer.valueOf(ch) >= 8) {//CH8
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] allUrl = url;
                    if (allUrl[7] != null && !allUrl[7].equals("")) {
                        Log.d("TAG", " Download CH8");
                        DownloadFiles(url[7], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            }).start();
        } else {
            progdialog.dismiss();
        }
    }

    /**
     * Needs at least eight entries; each non-empty one is saved in turn without messages, and a
     * single 2 or 4 reports the combined result.
     */
    private void DownloadAllFiles(String[] URL_split) {
        boolean saved = true;
        Log.d("TAG", " Download All start");
        if (URL_split[0] != null && !URL_split[0].equals("")) {
            saved &= DownloadFiles(URL_split[0], false);
            Log.d("TAG", " Download All CH1 OK");
        }
        if (URL_split[1] != null && !URL_split[1].equals("")) {
            saved &= DownloadFiles(URL_split[1], false);
            Log.d("TAG", " Download All CH2 OK");
        }
        if (URL_split[2] != null && !URL_split[2].equals("")) {
            saved &= DownloadFiles(URL_split[2], false);
            Log.d("TAG", " Download All CH3 OK");
        }
        if (URL_split[3] != null && !URL_split[3].equals("")) {
            saved &= DownloadFiles(URL_split[3], false);
            Log.d("TAG", " Download All CH4 OK");
        }
        if (URL_split[4] != null && !URL_split[4].equals("")) {
            saved &= DownloadFiles(URL_split[4], false);
            Log.d("TAG", " Download All CH5 OK");
        }
        if (URL_split[5] != null && !URL_split[5].equals("")) {
            saved &= DownloadFiles(URL_split[5], false);
            Log.d("TAG", " Download All CH6 OK");
        }
        if (URL_split[6] != null && !URL_split[6].equals("")) {
            saved &= DownloadFiles(URL_split[6], false);
            Log.d("TAG", " Download All CH7 OK");
        }
        if (URL_split[7] != null && !URL_split[7].equals("")) {
            saved &= DownloadFiles(URL_split[7], false);
            Log.d("TAG", " Download All CH8 OK");
        }
        Message msg = new Message();
        msg.what = saved ? 2 : 4;
        Msg02Handler.sendMessage(msg);
    }

    /**
     * Event list adapter. getItem returns the position, and every row is inflated fresh, so each
     * row's click listeners capture that row's own views and data.
     */
    public class MyPBAdapter extends BaseAdapter {
        private ArrayList<PBListViewData> items;
        private LayoutInflater myInflater;

        public MyPBAdapter(Context context, ArrayList<PBListViewData> data) {
            this.myInflater = LayoutInflater.from(context);
            this.items = data;
        }

        @Override
        public int getCount() {
            if (this.items == null) {
                return 0;
            } else {
                return this.items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = myInflater.inflate(R.layout.pb_list_view_item, parent, false);

            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            TextView tvType_Name = (TextView) convertView.findViewById(R.id.tvTypeName);
            ImageButton ibtnDownload = (ImageButton) convertView.findViewById(R.id.ibtnDownLoad);
            LinearLayout llPB_item = (LinearLayout) convertView.findViewById(R.id.llPB_item);

            // Shorter rows on screens up to 720 px wide.
            if (screen_width <= 720) {
                llPB_item.getLayoutParams().height = 88;
            }
            final PBListViewData data = PB_listviewData.get(position);
            //yyyyMMddHHmmss
            String onlyDate = items.get(position).getTime();
            // TIME is read as yyyyMMddHHmmss: characters 0–8 form the date line and 8–14 the time
            // line; a shorter value throws here.
            String Date1 =  onlyDate.substring(0, 4) + "-" +  onlyDate.substring(4, 6) + "-" + onlyDate.substring(6,8);
            String onlyTime = items.get(position).getTime();
            String Time1 =  onlyTime.substring(8, 10) + ":" +  onlyTime.substring(10, 12) + ":" + onlyTime.substring(12, 14);
            tvName.setText(Date1);
            tvType_Name.setText(Time1);
            // Only the selected row is styled here; other rows keep the layout's default look
            // because each one is inflated fresh.
            if(selectPosition == position){
                llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_on);
                tvName.setTextColor(Color.WHITE);
                tvType_Name.setTextColor(Color.WHITE);
                ibtnDownload.setImageResource(R.drawable.n_btn_down_on);
            }
            // The download button asks which channels to save for this event and fetches fresh
            // URLs for its file names.
            ibtnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listDialogEvent(data.filenameAllCH);
                }
            });


            // Selecting an event: stop everything, restyle the other visible rows as unselected,
            // mark this row, clear the old URLs, show the connecting labels and request new URLs
            // (mode 3), whose reply restarts playback and the ticker.
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopPlayVideo();
                    int firstItem =   lvPBList.getFirstVisiblePosition();
                    // Child i of the ListView shows position firstItem + i, so the tapped row is
                    // skipped by comparing positions rather than child indexes.
                    for(int i = 0; i< lvPBList.getChildCount();i++){
                        if((i+firstItem) != position) {
                            View layoutView =  lvPBList.getChildAt(i);

                            if(layoutView != null) {
                                TextView tvName_item = layoutView.findViewById(R.id.tvName);
                                TextView tvType_Name_item = layoutView.findViewById(R.id.tvTypeName);
                                ImageButton ibtnDownload_item = layoutView.findViewById(R.id.ibtnDownLoad);
                                LinearLayout llPB_item_item = layoutView.findViewById(R.id.llPB_item);

                                llPB_item_item.setBackgroundResource(R.drawable.n_pb_list_item_off);
                                ibtnDownload_item.setImageResource(R.drawable.n_btn_down_off);

                                tvName_item.setTextColor(Color.BLACK);
                                tvType_Name_item.setTextColor(Color.BLACK);
                            }
                        }
                    }
                    selectPosition = position;
                    llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_on);
                    tvName.setTextColor(Color.WHITE);
                    tvType_Name.setTextColor(Color.WHITE);
                    ibtnDownload.setImageResource(R.drawable.n_btn_down_on);
                    initPBurl();
                    showTVConnect();
                    fileName_h264 = data.getFilenameAllCH();
                    new GetPBMP4URLThread(fileName_h264, Msg02Handler, fleet_acc,fleet_pwd, 3).start();
                }
            });


            // Same selection handling for a tap on the time text.
            tvType_Name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopPlayVideo();
                    int firstItem = lvPBList.getFirstVisiblePosition();//Get 1th item's position
                    for(int i = 0; i< lvPBList.getChildCount();i++){
                        if((i+firstItem) != position){
                            View layoutView =  lvPBList.getChildAt(i);
                            if(layoutView != null) {
                                TextView tvName_item = layoutView.findViewById(R.id.tvName);
                                TextView tvType_Name_item = layoutView.findViewById(R.id.tvTypeName);
                                ImageButton ibtnDownload_item = layoutView.findViewById(R.id.ibtnDownLoad);
                                LinearLayout llPB_item_item = layoutView.findViewById(R.id.llPB_item);

                                llPB_item_item.setBackgroundResource(R.drawable.n_pb_list_item_off);
                                ibtnDownload_item.setImageResource(R.drawable.n_btn_down_off);
                                tvName_item.setTextColor(Color.BLACK);
                                tvType_Name_item.setTextColor(Color.BLACK);
                            }
                        }
                    }
                    llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_on);
                    tvName.setTextColor(Color.WHITE);
                    tvType_Name.setTextColor(Color.WHITE);
                    ibtnDownload.setImageResource(R.drawable.n_btn_down_on);
                    selectPosition = position;
                    initPBurl();
                    showTVConnect();
                    fileName_h264 = data.getFilenameAllCH();
                    new GetPBMP4URLThread(fileName_h264, Msg02Handler, fleet_acc,fleet_pwd, 3).start();
                }
            });

            return convertView;
        }
    }

    /**
     * One listed event: its TIME stamp, type, _EN and _TW event names and per-channel file names.
     */
    public class PBListViewData {
        private String time = "";
        private String filename = "";
        private String type = "";
        /**
         * Case 102 replaces this with its own eight-slot array through setFilenameAllCH.
         */
        private String[] filenameAllCH = new String[16];
        private String event_name_en = "";
        private String event_name_tw = "";

        public PBListViewData() {
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setFilenameAllCH(String[] inFileNameAll) {
            filenameAllCH = inFileNameAll;
        }


        public String[] getFilenameAllCH() {
            return filenameAllCH;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getEvent_name_en() {
            return event_name_en;
        }

        public void setEvent_name_en(String event_name_en) {
            this.event_name_en = event_name_en;
        }

        public String getEvent_name_tw() {
            return event_name_tw;
        }

        public void setEvent_name_tw(String event_name_tw) {
            this.event_name_tw = event_name_tw;
        }
    }
}

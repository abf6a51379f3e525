/*
 * Lists the recorded video files in the app's videos folder on external storage and sorts them
 * into four tabs (all, live, playback, download) by markers in the file name. The user can play,
 * share or delete a file from these tabs. onCreate finds the views and init builds the media
 * controller, the empty lists, the adapter, the tab buttons and the listeners. onResume checks the
 * storage or media permissions and only then rescans the folder and redraws the current tab.
 * Tapping a row's name stores currFileName and posts it through the Handler to playVideo; the
 * share button sends that same file, and a row's delete button removes its file and rebuilds the
 * list for selectTab.
 */
package com.jalviria.vacronmoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalviria.vacronmoto.util.FlatTabGroup;
import com.jalviria.vacronmoto.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the scanned file lists and the selection state that the tab handlers, the row views and
 * the player share.
 */
public class SaveListActivity extends Activity {

    /**
     * Backs the first, empty adapter that initLV creates; the first call to doResume replaces that
     * adapter.
     */
    List<Map<String, String>> child_video = null;

    /**
     * initChildDataList(File) refills these lists. ALL gets every accepted file, and the other
     * three get the same map objects by name marker, so one file can show under several tabs.
     */
    List<Map<String, String>> child_video_ALL = null;
    List<Map<String, String>> child_video_L = null;
    List<Map<String, String>> child_video_P = null;
    List<Map<String, String>> child_video_D = null;

    ImageView ibtnShare = null;

    private ListView lv_file = null;

    private VideoView video_player = null;
    private MediaController mController = null;

    private FlatTabGroup tabGroup = null;

    private RadioButton tabGroup_RB_ALL, tabGroup_RB_L, tabGroup_RB_P, tabGroup_RB_D = null;
    private ArrayList<RadioButton> listOfRadioButtons;

    /**
     * Set once in initLV, choosing the folder by SDK level; every later rescan reads this field.
     */
    File dir_path_videos;
    /**
     * Tab ids, matched by the switches in initRBUI and in the delete confirmation. selectTab keeps
     * the current tab across pause and resume, so onResume redraws the same tab.
     */
    private static final int ALL = 0;
    private static final int LIVE = 1;
    private static final int PLAYBACK = 2;
    private static final int DOWNLOAD = 3;
    private int selectTab = ALL;
    ListAdapter adapter = null;

    private LinearLayout ll_title = null;

    private LinearLayout ll_lv = null;

    private LinearLayout ll_video_bg = null;

    /**
     * Name of the last tapped file. The play message, the scroll highlight and the share intent
     * all read it, and onPause does not clear it.
     */
    private String currFileName;
    private String delFileName;

    /**
     * Adapter position of the last tapped row; onPause resets it to -1.
     */
    private int selectItem = -1;
    /**
     * Remembers the current orientation so that configurationChanged changes visibility only when
     * the orientation actually flips.
     */
    private boolean isPort = true;
    boolean isLandscapeMode = false;

    // Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savelist);
        lv_file = (ListView) findViewById(R.id.lv_file);
        tabGroup = (FlatTabGroup) findViewById(R.id.tabGroup);
        video_player = (VideoView) findViewById(R.id.videoView);
        ll_title = (LinearLayout) findViewById(R.id.ll_title);
        ll_lv = (LinearLayout) findViewById(R.id.ll_lv);
        ll_video_bg = (LinearLayout) findViewById(R.id.ll_video_bg);
        ibtnShare = (ImageView) findViewById(R.id.ibtnShare);
        Util.deleteDownloadTmpFile();
        // Must run after the findViewById calls, because it attaches the controller to
        // video_player and the listeners to ibtnShare and the tab buttons.
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The share icon follows the media controller's bar and is rechecked on each window focus
        // change. init creates mController during onCreate, so it is set by the time this runs.
        if (mController.isShown()) {
            ibtnShare.setVisibility(View.VISIBLE);
        } else {
            ibtnShare.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        video_player.setVisibility(View.VISIBLE);
        // Above SDK 32 the code checks the three granular media read permissions; from 23 to 32 it
        // checks WRITE_EXTERNAL_STORAGE; below 23 it does not check at runtime. The list is
        // refreshed only when access is granted.
        if (Build.VERSION.SDK_INT > 32) {
            try {
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
                        && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                        && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                    doResume();
                } else {
                    // isShowPermissions_SaveTap lets the prompt go out through
                    // Table_Flow.table_Flow only once. After that, a missing grant only shows a
                    // toast, and the list is left as it was.
                    if (Table_Flow.isShowPermissions_SaveTap) {
                        ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO}, 103);
                        Table_Flow.isShowPermissions_SaveTap = false;
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.permission_WRITE_EXTERNAL_STORAGE), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(Table_Flow.table_Flow, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (Table_Flow.isShowPermissions_SaveTap) {
                    ActivityCompat.requestPermissions(Table_Flow.table_Flow, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    Table_Flow.isShowPermissions_SaveTap = false;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.permission_WRITE_EXTERNAL_STORAGE), Toast.LENGTH_LONG).show();
                }
            } else {
                doResume();
            }
        } else {
            doResume();
        }
    }

    private void doResume() {
        // Rescans the folder before redrawing, so the selected tab's adapter is built from current
        // contents rather than from the lists of the last visit.
        initChildDataList(dir_path_videos);
        initRBUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the VideoView is hidden while the activity is paused; onResume makes
        // it visible again but does not restart the video.
        selectItem = -1;
        video_player.stopPlayback();
        video_player.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        // The controller and the player are linked in both directions, so the controller's play
        // and pause bar drives video_player.
        mController = new MediaController(this);
        video_player.setMediaController(mController);
        mController.setMediaPlayer(video_player);
        initLV();
        setGroup();
        setListener();
    }

    private void initLV() {
        child_video = new ArrayList<Map<String, String>>();
        child_video_L = new ArrayList<Map<String, String>>();
        child_video_P = new ArrayList<Map<String, String>>();
        child_video_D = new ArrayList<Map<String, String>>();
        child_video_ALL = new ArrayList<Map<String, String>>();

        // Above SDK 29 the folder lies under the public Downloads directory, otherwise under the
        // storage root. ShareVideo, playVideo and the delete handler build this same path, so all
        // of them must change together.
        if (Build.VERSION.SDK_INT > 29) {
            String SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/"
                    + "VacronMoto" + "/" + "videos";
            dir_path_videos = new File(SDCardRoot);
        } else {
            String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + "VacronMoto" + "/" + "videos";
            dir_path_videos = new File(SDCardRoot);
        }

        // This adapter starts empty; it is only replaced once doResume runs after the permission
        // checks pass.
        adapter = new ListAdapter(this, child_video);
        lv_file.setAdapter(adapter);
    }

    private void setGroup() {
        try {
            // The buttons are assigned only when tabGroup has exactly four children, in the order
            // all, live, playback, download. setListener and the setRB_*_Data methods call these
            // fields directly, so they depend on this step.
            if (tabGroup.getChildCount() == 4) {
                listOfRadioButtons = tabGroup.getRadioButtons();
                tabGroup_RB_ALL = listOfRadioButtons.get(0);
                tabGroup_RB_L = listOfRadioButtons.get(1);
                tabGroup_RB_P = listOfRadioButtons.get(2);
                tabGroup_RB_D = listOfRadioButtons.get(3);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Redraws whichever tab selectTab names; called after every rescan in doResume.
     */
    private void initRBUI() {
        switch (selectTab) {
            case ALL:
                setRB_ALL_Data();
                break;
            case LIVE:
                setRB_L_Data();
                break;
            case PLAYBACK:
                setRB_P_Data();
                break;
            case DOWNLOAD:
                setRB_D_Data();
                break;
        }
    }

    /**
     * Each call builds a new adapter around the given list instead of swapping its data. Every row
     * is therefore rebound from that tab's list, and the list is held by reference, not copied.
     */
    private void updateLVData(List<Map<String, String>> data) {
        try {
            adapter = new ListAdapter(this, data);
            lv_file.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    private void setListener() {
        ibtnShare.setOnClickListener(share_OnClickListener);
        ibtnShare.setOnTouchListener(iBtnShareTouchListenerfocolor);

        tabGroup_RB_ALL.setOnClickListener(RB_ALL_OnClickListener);
        tabGroup_RB_L.setOnClickListener(RB_L_OnClickListener);
        tabGroup_RB_P.setOnClickListener(RB_P_OnClickListener);
        tabGroup_RB_D.setOnClickListener(RB_D_OnClickListener);
        lv_file.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Recycled row views can keep the colour of a file they showed before. Each visible
            // child is therefore recoloured by comparing its shown name with currFileName.
            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keep the highlight on the row of the selected file while scrolling
                for (int i = 0; i < visibleItemCount; i++) {
                    // The index into getChildAt counts from the first visible row, from 0 up to
                    // visibleItemCount minus 1.
                    View v = lv_file.getChildAt(i);
                    if (v != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (holder.sFileName.getText().equals(currFileName)) {
                            holder.hScrollView.setBackgroundResource(R.color.moto_click_color);

                        } else {
                            holder.hScrollView.setBackgroundResource(R.color.moto_color_no);
                        }
                    }
                }
            }
        });

        lv_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps are handled by the file name TextView listener set in getView; this
                // item listener only logs.
                Log.d("TAG", "");
            }
        });
    }

    /**
     * Created on the main thread, so the work in handleMessage runs there even when the message
     * comes from the thread started in getView. Only what == 1, carrying a file name, is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String fileName = (String) msg.obj;
                // With no name, the placeholder background stays visible; with a name, the video
                // starts and the placeholder is hidden.
                if (fileName.equals("") || fileName.equals(null)) {
                    ll_video_bg.setVisibility(View.VISIBLE);
                } else {
                    playVideo(fileName);
                    ll_video_bg.setVisibility(View.GONE);
                }
            }
            super.handleMessage(msg);
        }
    };

    private View.OnClickListener share_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ShareVideo();
        }
    };

    /**
     * Swaps the icon for its pressed image on down and back on up. Returning false lets the click
     * listener still receive the tap and call ShareVideo.
     */
    private View.OnTouchListener iBtnShareTouchListenerfocolor = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ibtnShare.setImageResource(R.drawable.btn_share_icon_dow);
                Log.i("log", "action_down");
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.i("log", "action_up");
                ibtnShare.setImageResource(R.drawable.btn_share_icon);
            }
            return false;
        }
    };

    private void ShareVideo() {
        try {
            // Nothing is shared until a row has been tapped and currFileName set.
            if (currFileName != null && !currFileName.equals("")) {
                String SDCardRoot;
                if (Build.VERSION.SDK_INT > 29) {
                    SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/"
                            + "VacronMoto" + "/" + "videos";
                } else {
                    SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                            + "VacronMoto" + "/" + "videos";
                }

                final File dir_path_videos = new File(SDCardRoot);
                final File video = new File(dir_path_videos, currFileName);
                //Creating an intent
                Uri videoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // for Android 7.0
                    videoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", video);
                } else {
                    videoURI = Uri.fromFile(video);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // Placing the URI of the video to the intent
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, videoURI);
                // Forcing  the user to choose an app to share this video
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
            }
        } catch (Exception e) {
            Log.d("", "");
        }
    }

    /**
     * Each tab listener reloads only when its tab is not already selected, so tapping the current
     * tab again does nothing.
     */
    private View.OnClickListener RB_ALL_OnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            if (selectTab != ALL)
                setRB_ALL_Data();
        }
    };
    private View.OnClickListener RB_L_OnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            if (selectTab != LIVE)
                setRB_L_Data();
        }
    };
    private View.OnClickListener RB_P_OnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            if (selectTab != PLAYBACK)
                setRB_P_Data();
        }
    };
    private View.OnClickListener RB_D_OnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            if (selectTab != DOWNLOAD)
                setRB_D_Data();
        }
    };

    /**
     * Marks ALL as the only checked button, colours its text white and the other three #00546b,
     * then shows child_video_ALL. The next three methods follow the same pattern for their own
     * tab.
     */
    private void setRB_ALL_Data() {
        selectTab = ALL;
        tabGroup_RB_ALL.setChecked(true);
        tabGroup_RB_L.setChecked(false);
        tabGroup_RB_P.setChecked(false);
        tabGroup_RB_D.setChecked(false);
        tabGroup_RB_ALL.setTextColor(Color.WHITE);
        tabGroup_RB_L.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_P.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_D.setTextColor(Color.parseColor("#00546b"));
        updateLVData(child_video_ALL);
    }

    /**
     * Same pattern for the live tab, showing the files whose names contain "_L".
     */
    private void setRB_L_Data() {
        selectTab = LIVE;
        tabGroup_RB_ALL.setChecked(false);
        tabGroup_RB_L.setChecked(true);
        tabGroup_RB_P.setChecked(false);
        tabGroup_RB_D.setChecked(false);
        tabGroup_RB_ALL.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_L.setTextColor(Color.WHITE);
        tabGroup_RB_P.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_D.setTextColor(Color.parseColor("#00546b"));
        updateLVData(child_video_L);
    }

    /**
     * Same pattern for the playback tab, showing the files whose names contain "_PB".
     */
    private void setRB_P_Data() {
        selectTab = PLAYBACK;
        tabGroup_RB_ALL.setChecked(false);
        tabGroup_RB_L.setChecked(false);
        tabGroup_RB_P.setChecked(true);
        tabGroup_RB_D.setChecked(false);
        tabGroup_RB_ALL.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_L.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_P.setTextColor(Color.WHITE);
        tabGroup_RB_D.setTextColor(Color.parseColor("#00546b"));
        updateLVData(child_video_P);
    }

    /**
     * Same pattern for the download tab, showing the files whose names contain "_D".
     */
    private void setRB_D_Data() {
        selectTab = DOWNLOAD;
        tabGroup_RB_ALL.setChecked(false);
        tabGroup_RB_L.setChecked(false);
        tabGroup_RB_P.setChecked(false);
        tabGroup_RB_D.setChecked(true);
        tabGroup_RB_ALL.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_L.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_P.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_D.setTextColor(Color.WHITE);
        updateLVData(child_video_D);
    }

    /**
     * Fills the given list with every file in path whose last five characters are not ".h264". A
     * name shorter than five characters makes substring throw, and the catch ends the scan with
     * the entries found so far.
     */
    private void initChildDataList(List<Map<String, String>> list, String path) {
        try {
            list.clear();
            File the_path = new File(path);
            File list_file[] = the_path.listFiles();
            for (File file : list_file) {
                if (file.isFile()) {
                    String tmpfileName = file.getName();
                    String file_ext = tmpfileName.substring(tmpfileName.length() - 5, tmpfileName.length());
                    if (!file_ext.equals(".h264")) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("child", tmpfileName);
                        list.add(data);
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Rescans the folder. A file is listed only if its name starts with "2" and its last four
     * characters are ".mp4" or "_mp4". For example, "2a_PB_D.mp4" goes into ALL, PLAYBACK and
     * DOWNLOAD, while "2a.mp4" goes only into ALL.
     */
    private void initChildDataList(File path) {
        try {
            child_video.clear();
            child_video_ALL.clear();
            child_video_L.clear();
            child_video_P.clear();
            child_video_D.clear();
            // listFiles returns null when the folder is missing or unreadable. The loop then
            // throws, and the catch leaves all lists empty because they were cleared first.
            File list_file[] = path.listFiles();
            for (File file : list_file) {
                if (file.isFile()) {
                    String tmpfileName = file.getName();
                    // The last four characters serve as the extension test; a name shorter than
                    // four characters throws here and ends the scan.
                    String file_ext = tmpfileName.substring(tmpfileName.length() - 4, tmpfileName.length());
                    if (tmpfileName.startsWith("2") && (file_ext.equals(".mp4") || file_ext.equals("_mp4"))) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("child", tmpfileName);

                        child_video_ALL.add(data);
                        // indexOf greater than 0 requires the marker after the first character,
                        // which always holds for matches because names must already start with
                        // "2". "_PB" does not contain "_L", so a playback file does not also land
                        // in the live tab.
                        if (tmpfileName.indexOf("_L") > 0) {
                            child_video_L.add(data);
                        }
                        if (tmpfileName.indexOf("_PB") > 0) {
                            child_video_P.add(data);
                        }
                        if (tmpfileName.indexOf("_D") > 0) {
                            child_video_D.add(data);
                        }
                    } else if (tmpfileName.endsWith(".h264") || file_ext.equals(".pcm") || file_ext.equals(".aac")) {
                        // Remove leftover raw stream files
                        File tmp = new File(path, tmpfileName);
                        // Raw ".h264" files, and files ending ".pcm" or ".aac", are deleted during
                        // the scan. The result of delete is ignored, so a file that stays is tried
                        // again on the next rescan.
                        tmp.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Both branches open the file by its plain path parsed as a Uri with no scheme; they differ
     * only in the folder chosen by SDK level. Any exception is swallowed, so a file that fails to
     * open simply does not play.
     */
    private void playVideo(String fileName) {
        try {
            String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + "VacronMoto" + "/" + "videos";

            if (Build.VERSION.SDK_INT > 29) {
                SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/"
                        + "VacronMoto" + "/" + "videos";
                File dir = new File(SDCardRoot);
                File mp4 = new File(dir, fileName);
                Uri videoURI = Uri.parse(mp4.getPath());
                video_player.setVideoURI(videoURI);
            } else {
                File dir = new File(SDCardRoot);
                File mp4 = new File(dir, fileName);
                Uri videoURI = Uri.parse(mp4.getPath());
                video_player.setVideoURI(videoURI);
            }

            // Focus is requested before start so the VideoView can take key events and show its
            // controller.
            video_player.requestFocus();
            video_player.start();
        } catch (Exception E) {
        }
    }

    /**
     * Landscape hides this screen's title and list, together with Table_Flow's tab bar and title,
     * leaving the video area; portrait shows them again. It calls the superclass
     * onConfigurationChanged directly, and the isPort guard skips repeat calls with the same
     * orientation.
     */
    public void configurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isPort) {
                isPort = true;
                isLandscapeMode = false;
                ll_title.setVisibility(View.VISIBLE);
                ll_lv.setVisibility(View.VISIBLE);
                Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
                Table_Flow.ll_title.setVisibility(View.VISIBLE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isPort) {
                isPort = false;
                isLandscapeMode = true;
                ll_title.setVisibility(View.GONE);
                ll_lv.setVisibility(View.GONE);
                Table_Flow.ll_tabbtn.setVisibility(View.GONE);
                Table_Flow.ll_title.setVisibility(View.GONE);
                Log.i("2MobileView", "PORT -> LAND");
            }
        }
    }

    /**
     * Stored as each row view's tag; onScroll and the row click handlers read it back to reach the
     * name, the scroll container and the delete button.
     */
    final public class ViewHolder {
        public TextView sFileName;
        public HorizontalScrollView hScrollView;
        public Button btn_delete;
    }

    /**
     * Shows one row per map in mItemList, using the "child" entry as the file name. getItem
     * returns the position, not the map, so callers read mItemList directly.
     */
    public class ListAdapter extends BaseAdapter {
        List<Map<String, String>> mItemList;
        private LayoutInflater mInflater;
        int vWidth, vHeight;

        public ListAdapter(Context context, List<Map<String, String>> mItemList) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mItemList = mItemList;

            // The display metrics are read once for each adapter; only the width is used, to give
            // each row's name view the full screen width.
            DisplayMetrics metrics = new DisplayMetrics();
            SaveListActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Screen width and height
            vWidth = metrics.widthPixels;
            vHeight = metrics.heightPixels;
        }

        public int getCount() {
            return mItemList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int m_position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final View view;
            String fileName;
            // A row is inflated and its holder built only when no recycled view is offered;
            // otherwise the holder comes back from the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.device_list_file_child, null);

                holder.hScrollView = (HorizontalScrollView) view
                        .findViewById(R.id.hScrollView);
                holder.sFileName = (TextView) view
                        .findViewById(R.id.tv_filename);
                holder.btn_delete = (Button) view.findViewById(R.id.btn_delete);
                view.setTag(holder);

                holder.sFileName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                holder.sFileName.setWidth(vWidth);
                holder.sFileName.setFocusable(false);
                holder.sFileName.setFocusableInTouchMode(false);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            fileName = mItemList.get(m_position).get("child");
            holder.sFileName.setText(fileName);
            holder.sFileName.setGravity(Gravity.CENTER);
            // The listeners are set again on every bind, so m_position and fileName always belong
            // to the row being shown.
            holder.sFileName.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            selectItem = m_position;
                            Log.d("TAG", "OnClickListener selectItem = " + selectItem);
                            int firstVisiblePosition = lv_file.getFirstVisiblePosition();
                            // Turns the adapter position into a child index. For example, position
                            // 7 with first visible position 5 is child 2.
                            ViewHolder holder = (ViewHolder) lv_file.getChildAt(m_position - firstVisiblePosition).getTag();
                            holder.hScrollView.setBackgroundResource(R.color.moto_click_color);
                            currFileName = holder.sFileName.getText().toString();
                            // The thread only posts the name to the handler; playback and the
                            // placeholder change run on the main thread in handleMessage.
                            new Thread(new Runnable() {
                                public void run() {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = currFileName;
                                    handler.sendMessage(msg);
                                }
                            }).start();

                            // Every other visible row is scrolled back to its start and loses its
                            // highlight, leaving only the tapped row marked.
                            for (int i = 0; i < lv_file.getChildCount(); i++) {
                                if ((i + firstVisiblePosition) != m_position) {
                                    View v2 = lv_file.getChildAt(i);
                                    if (v2 != null) {
                                        ViewHolder holder2 = (ViewHolder) v2.getTag();
                                        holder2.hScrollView.scrollTo(0, 0);
                                        holder2.hScrollView.setBackgroundResource(R.color.moto_color_no);
                                    }
                                }
                            }
                        }
                    });
            // Shows a confirmation dialog that cannot be cancelled by tapping outside it, and only
            // while ALL holds at least one file. fileName is the name captured when this row was
            // bound.
            holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (child_video_ALL.size() > 0) {
                        new AlertDialog.Builder(SaveListActivity.this).setCancelable(false)
                                .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                                .setMessage(getResources().getString(R.string.Alert_Title_Delete_Msg))
                                .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            String SDCardRoot;
                                            File dir;
                                            if (Build.VERSION.SDK_INT > 29) {
                                                SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/"
                                                        + "VacronMoto" + "/" + "videos";
                                                dir = new File(SDCardRoot);
                                            } else {
                                                SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                                        + "VacronMoto" + "/" + "videos";
                                                dir = new File(SDCardRoot);
                                            }

                                            // Deletes by name in the same folder that the scan
                                            // used. The folder is then rescanned and a new adapter
                                            // is built for selectTab, while currFileName is left
                                            // unchanged.
                                            File mp4 = new File(dir, fileName);
                                            mp4.delete();
                                            initChildDataList(dir_path_videos);
                                            switch (selectTab) {
                                                case ALL:
                                                    updateLVData(child_video_ALL);
                                                    break;
                                                case LIVE:
                                                    updateLVData(child_video_L);
                                                    break;
                                                case PLAYBACK:
                                                    updateLVData(child_video_P);
                                                    break;
                                                case DOWNLOAD:
                                                    updateLVData(child_video_D);
                                                    break;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                }
            });
            return view;
        }
    }
}

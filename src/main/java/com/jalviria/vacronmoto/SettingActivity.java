/*
 * Shows and edits the settings of a connected camera device, which it reaches at the address in
 * sDeviceIP. onCreate binds the views, fills the spinners and attaches the listeners; the device
 * is read later, when setIP runs or on any onResume after the first. Each read or write runs on a
 * worker thread, calls a Util method and posts a Message whose what code picks a branch in
 * handler, which updates the switches, spinners and fields, shows result dialogs and hides the
 * shared progress bar pbar. Paired boolean flags keep switches that handler sets from device data
 * from sending those values back to the device. handlerCloud receives the cloud account replies,
 * and the GPS switch asks for location permissions through Table_Flow.table_Flow before starting
 * or stopping streamTransferService.
 */
package com.jalviria.vacronmoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.jalviria.service.streamTransferService;
import com.jalviria.vacronmoto.cloud_recode.CloudUtil;
import com.jalviria.vacronmoto.util.ADASBaseAdapter;
import com.jalviria.vacronmoto.util.ADASUpload;
import com.jalviria.vacronmoto.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The field initializers create handler and handlerCloud while the activity is constructed, so
 * both exist before onCreate attaches any listener that posts to them.
 */
public class SettingActivity extends Activity {
    private Switch  switchAudio;
    private TextView tvAbout;
    /**
     * Created in initListView and filled by setADASData from the key=value lines the device
     * returns; its getSData string is what the ADAS confirm button uploads.
     */
    ADASBaseAdapter adasBASet;
    EditText etAccOffTime, etLightnessCH1, etLightnessCH2, etCloudACC, etCloudPWD,et_FPS;
    TextView tvAccOffTime, tvLightnessCH1, tvLightnessCH2;
    TextView tvLocalView, tvRecording, tvG_SensorSwitch;
    Switch switchRecording, switchG_SensorSwitch;
    TextView tv_G_sensor,tv_FPS;
    Spinner sp_G_sensor;
    private Button btnReset, btn_WiFi, btn_Offset, btn_LPN, btnSetDate, btn_speed_unit;
    Button btn_AccOffTime, btnLightnessCH1, btnLightnessCH2, btn_adasConfirm, btn_adasCancel, btnADAS, btn_cloudRecode;
    Button btn_G_sensor, btn_FPS;
    Button btn_permissions;
    Button btnLocalView;
    LinearLayout lLayout;
    private EditText etSSID;
    private EditText etPWD;
    private Button btn_bitrate;
    private Button btn_fileLen;
    private Button btn_NT_PAL;
    private Button btn_download_len;
    private EditText etLPN;
    private Switch switch_OSD, switch_GPS_OSD, switch_d_close_video;
    private ListView lv_adas;
    private ImageView iv_sdlife;
    private TextView tv_sdlife;
    private Spinner sp_bitrate;
    private Spinner sp_fileLen;
    private Spinner sp_NT_PAL;
    /**
     * resolutionAdapterE69 lists the bitrate choices for MP4 devices and resolutionAdapter the
     * choices for other devices; sp_bitrate holds one of them at a time, as bitrateAdapterIsOpen
     * records. resolutionAdapter2 feeds sp_Resolution.
     */
    ArrayAdapter<String> resolutionAdapter, resolutionAdapter2, resolutionAdapterE69;
    ArrayAdapter<String> video_normAdapter;
    ArrayAdapter<String> speed_unitAdapter;
    ArrayAdapter<String> record_lenAdapter;
    private LinearLayout ly_fileLen, ly_download_len, ly_d_close_video, ly_resolution, ly_NT_PAL, ly_OSD, ly_GPS_OSD, ly_speed_unit;
    private LinearLayout ll_sdlife;
    private Spinner sp_speed_unit, sp_download_len;

    LinearLayout ll_adas, ll_G_sensor;
    LinearLayout ll_Resolution,llCloudAcc,ll_cloudRecode, llCloudRecordTitle, llGPS, llGPS_msg;
    TextView tv_Resolution;
    Spinner sp_Resolution;
    Button btn_Resolution;
    TextView tvTZ;
    TextView tvTZMsg;
    TextView tvBattery;
    TextView tvBatteryMsg;
    Switch switch_cloudRecode, switchGPS;
    ProgressBar pbar;
    /**
     * The last map handed to handlerCloud case 12; its PROD_ID entry decides whether
     * switch_cloudRecode is shown checked.
     */
    Map<String, Object> cloudData;

    /**
     * Set on the worker threads of getAllStatus and getModel from the model text: 3, 1 or 2 for
     * the first of the Util.DEVICE_TYPE_E69, E68 and E65 markers found, tested in that order,
     * otherwise 0.
     */
    int WIFI_D_TYPE = 0 ;
    /**
     * Y or N, depending on whether the model text contains Util.VIDEO_TYPE_MP4. It chooses the
     * bitrate tables in btn_bitrateListener and in handler case 22, and the adapter in case 20;
     * getAllStatus sets it back to Y before each read.
     */
    String IS_MP4_FILE = "N";

    /**
     * Passed to every Util device call; set from Table_Flow.DEVICE_IP in onResume or by setIP, and
     * null until one of them runs.
     */
    private String sDeviceIP;
    /**
     * Each device switch has a pair of flags. The isSetting... flag turns true once the device
     * value has been shown. The isInitSetting... flag is cleared before a status read and after a
     * failed write, so that setChecked calls made by handler do not send a write back. A switch
     * listener writes only while both flags are true.
     */
    private boolean isSettingAudio = false;
    private boolean isInitSetting = false;
    /**
     * Makes the first onResume, the one straight after onCreate, return before loading anything.
     */
    private boolean isCreate = true;
    private boolean isSettingOSD = false;
    private boolean isSettingGPS_OSD = false;
    private boolean isInitSettingOSD = false;
    private boolean isInitSettingGPS_OSD = false;
    private boolean isSettingG_Sensor = false;
    private boolean isInitSettingG_Sensor = false;
    private boolean isSettingRecord = false;
    private boolean isInitSettingRecord = false;
    /**
     * Key to value pairs of the ADAS list; created empty in initListView, then added to by
     * setADASData and never cleared.
     */
    private HashMap<String,String> adasData ;
    /**
     * bitrateAdapterIsOpen is true while sp_bitrate holds resolutionAdapterE69. isShowPermissions
     * stays true until the permissions button has been pressed once, a fact stored through
     * Util.saveIsClickGPSPermissions.
     */
    boolean bitrateAdapterIsOpen = true, isShowPermissions = false;


    /**
     * Binds every view first. initUI then fills the spinners and restores stored values before
     * setListener attaches the listeners, so the switchGPS.setChecked call in initUI reaches no
     * listener. The progress bar is added last. No device data is read here; that happens in setIP
     * or in a later onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        switchAudio = findViewById(R.id.switchAudio);
        tvAbout = findViewById(R.id.tvAboutMsg);
        btnReset = findViewById(R.id.btnSettingServer);
        btn_WiFi = findViewById(R.id.btn_WiFi);
        etSSID = findViewById(R.id.etSSID);
        etPWD = findViewById(R.id.etPWD);
        btn_Offset = findViewById(R.id.btnOffset);
        ll_sdlife = findViewById(R.id.ll_sdlife);
        iv_sdlife = findViewById(R.id.iv_sdlifeStatus);
        tv_sdlife = findViewById(R.id.tv_sdlifeStatus);

        etLPN = findViewById(R.id.etLPN);
        btn_LPN = findViewById(R.id.btn_LPN);
        btnSetDate = findViewById(R.id.btnSetDate);

        ly_resolution= findViewById(R.id.ly_bitrate);
        ly_fileLen = findViewById(R.id.ly_fileLen);
        ly_download_len = findViewById(R.id.ly_download_len);
        ly_d_close_video = findViewById(R.id.ly_d_close_video);
        ly_NT_PAL= findViewById(R.id.ly_NT_PAL);
        ly_OSD= findViewById(R.id.ly_OSD);
        ly_GPS_OSD= findViewById(R.id.ly_GPS_OSD);
        ly_speed_unit = findViewById(R.id.ly_speed_unit);

        sp_bitrate = findViewById(R.id.sp_bitrate);
        btn_bitrate = findViewById(R.id.btn_bitrate);
        sp_fileLen = findViewById(R.id.sp_fileLen);
        btn_fileLen = findViewById(R.id.btn_fileLen);
        sp_download_len = findViewById(R.id.sp_download_len);
        btn_download_len = findViewById(R.id.btn_download_len);
        switch_d_close_video = findViewById(R.id.switch_d_close_video);

        sp_NT_PAL = findViewById(R.id.sp_NT_PAL);
        btn_NT_PAL = findViewById(R.id.btn_NT_PAL);
        switch_OSD= findViewById(R.id.switch_OSD);
        switch_GPS_OSD= findViewById(R.id.switch_GPS_OSD);
        sp_speed_unit = findViewById(R.id.sp_speed_unit);
        btn_speed_unit = findViewById(R.id.btn_speed_unit);

        ll_adas = findViewById(R.id.ll_adas);
        lv_adas= findViewById(R.id.lv_adas);
        btnADAS = findViewById(R.id.btnADAS);
        btn_adasConfirm = findViewById(R.id.btn_adasConfirm);
        btn_adasCancel = findViewById(R.id.btn_adasCancel);

        tvAccOffTime = findViewById(R.id.tvAccOffTime);
        etAccOffTime = findViewById(R.id.etAccOffTime);
        btn_AccOffTime = findViewById(R.id.btn_AccOffTime);

        tvLightnessCH1 = findViewById(R.id.tvLightnessCH1);
        etLightnessCH1 = findViewById(R.id.etLightnessCH1);
        btnLightnessCH1 = findViewById(R.id.btnLightnessCH1);

        tvLightnessCH2 = findViewById(R.id.tvLightnessCH2);
        etLightnessCH2 = findViewById(R.id.etLightnessCH2);
        btnLightnessCH2 = findViewById(R.id.btnLightnessCH2);

        tvLocalView = findViewById(R.id.tvLocalView);
        btnLocalView = findViewById(R.id.btnLocalView);

        tvRecording =  findViewById(R.id.tvRecording);
        switchRecording =  findViewById(R.id.switchRecording);

        tvG_SensorSwitch =  findViewById(R.id.tvG_SensorSwitch);
        switchG_SensorSwitch =  findViewById(R.id.switchG_SensorSwitch);
        ll_G_sensor = findViewById(R.id.ll_G_sensor);
        tv_G_sensor = findViewById(R.id.tv_G_sensor);
        sp_G_sensor = findViewById(R.id.sp_G_sensor);
        btn_G_sensor = findViewById(R.id.btn_G_sensor);

        tv_FPS = findViewById(R.id.tv_FPS);
        et_FPS = findViewById(R.id.etFPS);
        btn_FPS = findViewById(R.id.btn_FPS);

        ll_Resolution = findViewById(R.id.ll_Resolution);
        tv_Resolution = findViewById(R.id.tv_Resolution);

        sp_Resolution = findViewById(R.id.sp_Resolution);
        btn_Resolution = findViewById(R.id.btn_Resolution);

        tvTZ = findViewById(R.id.tvTZ);
        tvTZMsg = findViewById(R.id.tvTZMsg);

        tvBattery = findViewById(R.id.tvBattery);
        tvBatteryMsg = findViewById(R.id.tvBatteryMsg);

        ll_cloudRecode = findViewById(R.id.ll_cloudRecode);
        switch_cloudRecode = findViewById(R.id.switch_cloudRecode);
        llCloudRecordTitle = findViewById(R.id.llCloudRecordTitle);
        llCloudAcc  = findViewById(R.id.llCloudAcc);
        etCloudACC  = findViewById(R.id.etCloudACC);
        etCloudPWD  = findViewById(R.id.etCloudPWD);
        btn_cloudRecode = findViewById(R.id.btn_loudRecode);

        llGPS= findViewById(R.id.llGPS);
        switchGPS= findViewById(R.id.switchGPS);
        llGPS_msg = findViewById(R.id.llGPS_msg);

        lLayout = findViewById(R.id.lLayout);
        btn_permissions = findViewById(R.id.btn_permissions);

        initUI();
        setListener();
        createProgressBar(this);
    }

    /**
     * Builds one ArrayAdapter per string array and attaches them to their spinners. sp_bitrate
     * starts with the MP4 list, and handler cases 20 and 48 swap it once the model is known. The
     * method also restores the saved cloud password, whether the permission panel still has to be
     * shown, and the saved state of the GPS switch.
     */
    private void initUI() {
        String[] resolutionFile_e69 = this.getResources().getStringArray(R.array.setting_quality_e69);
        String[] video_norm = this.getResources().getStringArray(R.array.setting_video_norm);
        String[] speed_unit = this.getResources().getStringArray(R.array.setting_speed_unit);
        String[] resolutionFile = this.getResources().getStringArray(R.array.setting_quality);
        String[] record_len = this.getResources().getStringArray(R.array.setting_record_len);
        String[] resolution = this.getResources().getStringArray(R.array.setting_resolution);
        String[] g_sensor = this.getResources().getStringArray(R.array.setting_g_sensor);

        resolutionAdapterE69 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resolutionFile_e69);
        video_normAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, video_norm);
        speed_unitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speed_unit);
        record_lenAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, record_len);
        resolutionAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resolution);
        // g_sensorAdapter is the field declared beside audioListener further down; it feeds
        // sp_G_sensor.
        g_sensorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, g_sensor);
        resolutionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resolutionFile);

        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        video_normAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speed_unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        record_lenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        g_sensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionAdapterE69.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Records that sp_bitrate now holds resolutionAdapterE69. Cases 20 and 48 compare against
        // this flag, so they call setAdapter only when the list has to change, and a repeated
        // message keeps the current selection.
        bitrateAdapterIsOpen = true;
        sp_bitrate.setAdapter(resolutionAdapterE69);
        sp_NT_PAL.setAdapter(video_normAdapter);
        sp_speed_unit.setAdapter(speed_unitAdapter);
        sp_fileLen.setAdapter(record_lenAdapter);
        sp_Resolution.setAdapter(resolutionAdapter2);
        sp_G_sensor.setAdapter(g_sensorAdapter);

        initListView();

        String sCloudPWD = Util.getCloudPWD(SettingActivity.this);
        if(sCloudPWD != null) etCloudPWD.setText(sCloudPWD);

        // Any stored value other than Y, including one never saved, keeps the permission panel due
        // before the first location request.
        if(Util.getIsClickGPSPermissions(this).equals("Y")){
            isShowPermissions = false;
        }else{
            isShowPermissions = true;
        }

        // switchGPS has no listener yet at this point, so restoring its state neither starts nor
        // stops the GPS service.
        if(Util.getPhoneGPSSwitch(this).equals("Y")){
            switchGPS.setChecked(true);
        }else{
            switchGPS.setChecked(false);
        }

    }

    /**
     * The ADAS map and adapter are created once here, and every later load reuses both.
     */
    private void initListView() {
        adasData = new HashMap();
        adasBASet = new ADASBaseAdapter(this);
        lv_adas.setAdapter(adasBASet);
    }

    /**
     * Splits each line at '=' and keeps only the lines that give exactly two parts. For example,
     * "speed=60" gives key speed and value 60, while "a=b=c" gives three parts and "a=" gives one,
     * because split drops the trailing empty string; both are skipped. Values go into the adasData
     * field, so keys from earlier loads stay in the map. The key list holds only this load's keys,
     * in input order; a repeated key is listed twice and maps to its last value.
     */
    private void setADASData(ArrayList<String> aryData) {
        ArrayList<String> adasKey = new ArrayList<String>();
        ArrayList<String> adasData_switch = new ArrayList<String>(aryData);

        for(String s :adasData_switch){
            String a[] = s.split("=");
            if( a!= null && a.length == 2) {
                adasData.put(a[0], a[1]);
                adasKey.add(a[0]);
            }
        }
        adasBASet.setArrayData(adasData,adasKey);
        adasBASet.notifyDataSetChanged();
    }

    /**
     * Shows or hides the six E69 rows together. Making them visible also starts the six reads in
     * setE69Status, and each of those reads posts its own handler code.
     */
    private void showE69Setting(int visible){
        ly_resolution.setVisibility(visible);
        ly_fileLen.setVisibility(visible);
        ly_NT_PAL.setVisibility(visible);
        ly_OSD.setVisibility(visible);
        ly_GPS_OSD.setVisibility(visible);
        ly_speed_unit.setVisibility(visible);

        if(visible==LinearLayout.VISIBLE){
            setE69Status();
        }
    }

    /**
     * Adds one centred ProgressBar on top of the activity's content frame, hidden at first.
     * Request code makes this shared pbar visible, and the handler branches that report results
     * hide it.
     */
    private void createProgressBar(Activity a) {
        FrameLayout rl = findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        pbar = new ProgressBar(a);
        pbar.setLayoutParams(lp);
        pbar.setVisibility(View.INVISIBLE);
        rl.addView(pbar);
    }

    /**
     * The UI step runs first because getCloudAccData reads the account text that setCloudAccUI
     * writes into etCloudACC.
     */
    private void setCloudAcc() {
        setCloudAccUI();
        getCloudAccData();
    }

    /**
     * The WiFi fields are filled at once from values stored on the phone. Brightness and the full
     * status list are read on two separate worker threads, whose messages may reach handler in any
     * order.
     */
    private void setStatus() {
        //WiFi data
        setSSID_Data();
        //Lightness
        getDeviceBrightness();
        getAllStatus();
    }

    /**
     * When nothing has focus, a new View that is not attached to any window supplies the token.
     * Any exception from the input method service is only logged.
     */
    private void closeKeyboard() {
        // hide the keyboard of the view which currently has focus
        try {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if(view == null) view = new View(this);
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch (Exception e){
            Log.d("TAG","closeKeyboard err");
        }
    }

    /**
     * Starts six independent threads, one per E69 setting. Their results arrive as codes 21 to 26,
     * in whatever order the reads finish.
     */
    private void setE69Status() {
        getFileLen();
        getBitrate();
        getVideoNorm();
        getOSD();
        getGPS_OSD();
        getSpeedUnit();
    }

    /**
     * Clears all five init flags on the UI thread before the worker starts, so switches updated by
     * the coming status messages do not send their values back to the device. The worker first
     * reads the model and posts code 48, then reads the full status map and posts one message per
     * key.
     */
    private void getAllStatus() {
        pbar.setVisibility(View.VISIBLE);
        isInitSetting = false;
        isInitSettingOSD = false;
        isInitSettingGPS_OSD = false;
        isInitSettingG_Sensor = false;
        isInitSettingRecord = false;
        new Thread(new Runnable() {
            @Override
            public void run() {

                Message msg ;
                // WIFI_D_TYPE is reset on every run. A null or empty model leaves IS_MP4_FILE at Y
                // and the type at 0.
                WIFI_D_TYPE = 0;
                try{
                    msg = new Message();
                    Map<String, String> aryDlVer =Util.GetInfo_Ary(sDeviceIP);
                    String model = aryDlVer.get("model");
                    IS_MP4_FILE = "Y";

                    // Only a model without the MP4 marker turns the flag to N. For example, a
                    // model that contains the E68 marker but not the MP4 marker gives N and type
                    // 1.
                    if(model != null && !model.equals("")) {
                        if(model.indexOf(Util.VIDEO_TYPE_MP4) < 0 ) {
                            IS_MP4_FILE = "N";
                        }

                        // The markers are tested in this order, so a model that contains more than
                        // one of them takes the first match.
                        if(model.indexOf(Util.DEVICE_TYPE_E69) >= 0) {
                            WIFI_D_TYPE = 3;
                        }else if(model.indexOf(Util.DEVICE_TYPE_E68) >= 0) {
                            WIFI_D_TYPE = 1;
                        }else if(model.indexOf(Util.DEVICE_TYPE_E65) >= 0) {
                            WIFI_D_TYPE = 2;
                        }else {
                            WIFI_D_TYPE = 0;
                        }
                    }
                    msg = new Message();
                    msg.what = 48;
                    msg.obj = IS_MP4_FILE;
                    // Message 48 goes out even when the model is empty, so the adapter choice in
                    // handler runs on every status read. An exception in the model read skips this
                    // message, but the status read below still runs.
                    handler.sendMessage(msg);
                }catch (Exception e){}

                try{
                    // The reply is copied into a HashMap, so the messages below are posted in the
                    // copy's iteration order.
                    Map<String, String> allStatus =new HashMap<String, String>(Util.getDeviceAllStatus(sDeviceIP));
                    // No status at all posts the retry notice, which also hides the spinner.
                    if (allStatus.isEmpty())
                        showSettingAlertDialog(false);
                    // Each key is tested against the names in this order and gets the code of the
                    // first test that fits. audioenable must match the whole key; the other names
                    // may appear anywhere in it, so any key containing Battery gives 47. A key
                    // that matches nothing keeps what 0, which handler has no branch for, so it is
                    // ignored there.
                    for (String aStatus : allStatus.keySet()) {
                        msg = new Message();
                        String value = allStatus.get(aStatus);
                        if(aStatus.equals("audioenable")){
                            msg.what = 2;
                        }else if(aStatus.indexOf("DeviceInfo")>= 0){
                            msg.what = 3;
                        }else if(aStatus.indexOf("SdLife")>= 0){
                            msg.what = 12;
                        }else if(aStatus.indexOf("Plate")>= 0){
                            msg.what = 4;
                        }else if(aStatus.indexOf("bitrate1")>= 0){
                            msg.what = 22;
                        }else if(aStatus.indexOf("RecordItemLength")>= 0){
                            msg.what = 21;
                        }else if(aStatus.indexOf("VideoNorm")>= 0){
                            msg.what = 23;
                        }else if(aStatus.indexOf("PreOsdEnable")>= 0){
                            msg.what = 24;
                        }else if(aStatus.indexOf("PreOsdRegion2")>= 0){
                            msg.what = 25;
                        }else if(aStatus.indexOf("SpeedUnit")>= 0){
                            msg.what = 26;
                        }else if(aStatus.indexOf("RecordEnableCh3")>= 0){
                            msg.what = 40;
                        }else if(aStatus.indexOf("GSensorEnable")>= 0){
                            msg.what = 41;
                        }else if(aStatus.indexOf("GSensorLevel")>= 0){
                            msg.what = 42;
                        }else if(aStatus.indexOf("PowerOffTime")>= 0){
                            msg.what = 43;
                        }else if(aStatus.indexOf("framerate1")>= 0){
                            msg.what = 44;
                        }else if(aStatus.indexOf("timezone")>= 0){
                            msg.what = 45;
                        }else if(aStatus.indexOf("VideoResolution1")>= 0){
                            msg.what = 46;
                        }else if(aStatus.indexOf("Battery")>= 0){
                            msg.what = 47;
                        }
                        // String.valueOf turns a null value into the text "null", so every handler
                        // branch receives a non-null string.
                        msg.obj = String.valueOf(value);
                        handler.sendMessage(msg);
                    }
                }catch (Exception e){}

            }
        }).start();
    }

    /**
     * Reads the model on its own worker thread. The MP4 result goes only into message 48, while
     * message 20 later swaps the adapter using the IS_MP4_FILE field, which this method leaves as
     * it was. A null model makes indexOf throw, and the catch then ends the run with nothing
     * posted.
     */
    private void getModel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Message msg = new Message();
                    Map<String, String> aryDlVer =Util.GetInfo_Ary(sDeviceIP);
                    String model = aryDlVer.get("model");
                    String sMP4 = "N";

                    if(model.indexOf(Util.VIDEO_TYPE_MP4) >= 0 ) {
                        sMP4= "Y";
                    }
                    msg = new Message();
                    msg.what = 48;
                    msg.obj = sMP4;
                    handler.sendMessage(msg);

                    if(model.indexOf(Util.DEVICE_TYPE_E69) >= 0) {
                        WIFI_D_TYPE = 3;
                    }else if(model.indexOf(Util.DEVICE_TYPE_E68) >= 0) {
                        WIFI_D_TYPE = 1;
                    }else if(model.indexOf(Util.DEVICE_TYPE_E65) >= 0) {
                        WIFI_D_TYPE = 2;
                    }else {
                        WIFI_D_TYPE = 0;
                    }

                    msg = new Message();
                    msg.what = 20;
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Posts the recording length as text under code 21, which selects the matching entry of
     * sp_fileLen.
     */
    private void getFileLen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    int recordTime = Util.getRecordTime(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 21;
                    msg.obj = String.valueOf(recordTime);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();

    }

    /**
     * Calls Util.getBitrate with true as its second argument and posts the value under code 22. A
     * null result arrives there as the text "null" and selects position 0.
     */
    private void getBitrate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String bitrate = Util.getBitrate(sDeviceIP,true);
                    Message msg = new Message();
                    msg.what = 22;
                    msg.obj = String.valueOf(bitrate);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();

    }

    /**
     * Posts the video norm under code 23, where only the exact words NTSC and PAL select an entry.
     */
    private void getVideoNorm() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String videoNorm = Util.getVideoNorm(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 23;
                    msg.obj = String.valueOf(videoNorm);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Posts the OSD state under code 24, where "1" checks switch_OSD and any other text unchecks
     * it.
     */
    private void getOSD() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String videoNorm = Util.get_OSD(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 24;
                    msg.obj = String.valueOf(videoNorm);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Posts the GPS OSD state under code 25, handled in the same way as code 24 but for
     * switch_GPS_OSD.
     */
    private void getGPS_OSD() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String videoNorm = Util.getGPS_OSD(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 25;
                    msg.obj = String.valueOf(videoNorm);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Posts the speed unit under code 26, which maps "0", "1" and "2" to spinner positions 1 to 3.
     */
    private void getSpeedUnit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String videoNorm = Util.getSpeedUnit(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 26;
                    msg.obj = String.valueOf(videoNorm);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }
    /**
     * Fills the WiFi fields from values stored on the phone, not from the device. If reading them
     * fails, both fields are left as they were.
     */
    private void setSSID_Data() {
        try{
            etSSID.setText(Util.getSSID_NAME(this));
            etPWD.setText(Util.getSSID_PWD(this));
        }catch (Exception e){}
    }


    /**
     * Shows the progress bar and clears isInitSetting, then posts the plate text under code 4,
     * which fills etLPN.
     */
    private void getLPN() {
        pbar.setVisibility(View.VISIBLE);
        isInitSetting = false;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    String info= Util.getLPN(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = String.valueOf(info);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }
    /**
     * Clears isInitSetting before the read, so case 2 can set switchAudio without audioListener
     * writing the value back; case 2 then sets both audio flags and hides the progress bar.
     */
    private void getAudioStatus() {
        pbar.setVisibility(View.VISIBLE);
        isInitSetting = false;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    String info= Util.getAudio(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = String.valueOf(info);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Posts the SD wear value under code 12, which shows it either as an icon or as a percentage.
     */
    private void getSdLifeStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    String info= Util.getSdLife(sDeviceIP);
                    Message msg = new Message();
                    msg.what = 12;
                    msg.obj = String.valueOf(info);
                    handler.sendMessage(msg);
                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Every listener is attached once, here. The four numeric fields each get their own
     * LightnessTextWatcher with its own limits: 0 to 86400 for the ACC off time, 1 to 100 for each
     * brightness channel and 1 to 30 for the frame rate.
     */
    private void setListener() {
        btnReset.setOnClickListener(btn_ResetListener);
        switchAudio.setOnCheckedChangeListener(audioListener);
        btn_WiFi.setOnClickListener(btn_WiFiListener);
        btn_Offset.setOnClickListener(btn_OffsetListener);
        btn_LPN.setOnClickListener(btn_LPNListener);
        btnSetDate.setOnClickListener(btn_DateListener);
        btn_bitrate.setOnClickListener(btn_bitrateListener);
        btn_fileLen.setOnClickListener(btn_fileLenListener);
        btn_NT_PAL.setOnClickListener(btn_NT_PALListener);
        btn_speed_unit.setOnClickListener(btn_Speed_unitListener);
        switch_OSD.setOnCheckedChangeListener(osdListener);
        switch_GPS_OSD.setOnCheckedChangeListener(gps_osdListener);
        btnADAS.setOnClickListener(btn_ADASListener);
        btn_adasConfirm.setOnClickListener(btn_adasConfirmListener);
        btn_adasCancel.setOnClickListener(btn_adasCancelListener);
        btn_AccOffTime.setOnClickListener(btn_OffTimeListener);
        btnLightnessCH1.setOnClickListener(btn_LightnessCH1Listener);
        btnLightnessCH2.setOnClickListener(btn_LightnessCH2Listener);
        btn_FPS.setOnClickListener(btn_FPSListener);
        switchG_SensorSwitch.setOnCheckedChangeListener(g_SensorSListener);
        btn_G_sensor.setOnClickListener(btn_G_sensorListener);

        btn_Resolution.setOnClickListener(btn_ResolutionListener);
        btnLocalView.setOnClickListener(btn_LocalViewListener);
        switchRecording.setOnCheckedChangeListener(switch_RecordingListener);

        etAccOffTime.addTextChangedListener(new LightnessTextWatcher(etAccOffTime,86400,0));
        etLightnessCH1.addTextChangedListener(new LightnessTextWatcher(etLightnessCH1,100,1));
        etLightnessCH2.addTextChangedListener(new LightnessTextWatcher(etLightnessCH2,100,1));
        et_FPS.addTextChangedListener(new LightnessTextWatcher(et_FPS,30,1));
        switch_cloudRecode.setOnCheckedChangeListener(cloudRecodeListener);
        btn_cloudRecode.setOnClickListener(btn_cloudRecodeListener);

        switchGPS.setOnCheckedChangeListener(GPStoDeviceListener);
        btn_permissions.setOnClickListener(permissionsOnClickListener);
    }

    /**
     * Runs on the worker thread started from the confirmation dialog. On success it also calls
     * Util.saveFormatSDTime, then posts code 10, so handler shows the text and hides the progress
     * bar. An exception posts nothing.
     */
    private void settingOffSet() {
        try{
            String msg = "";
            boolean isReset = Util.setOffSet(sDeviceIP);
            if(isReset ==true) {
                msg = getResources().getString(R.string.SettingrReset);
                Util.saveFormatSDTime(SettingActivity.this);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
            }
            Message msg1 = new Message();
            msg1.what = 10;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);
        }catch (Exception e){
        }
    }

    /**
     * Posts code 11 with the result text. handler saves the SSID and password only when that text
     * equals the SettingrOK string, and it reads the two fields again at that moment.
     */
    private void settingWiFi(String sNewWiFi, String sNewWiFi_PWD) {
        try{
            String msg = "";
            boolean isReset = Util.setWiFi(sDeviceIP,sNewWiFi,sNewWiFi_PWD);
            if(isReset ==true) {
                msg = getResources().getString(R.string.SettingrOK);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
            }
            Message msg1 = new Message();
            msg1.what = 11;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);
        }catch (Exception e){
        }
    }
    /**
     * Sends the plate text and reports under code 30, the generic branch that shows a dialog and
     * hides the progress bar.
     */
    private void settingLPN(String sNewLPN) {
        try{
            String msg = "";
            boolean isReset = Util.setLPN(sDeviceIP,sNewLPN);
            if(isReset ==true) {
                msg = getResources().getString(R.string.SettingrOK);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
            }
            Message msg1 = new Message();
            msg1.what = 30;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);
        }catch (Exception e){
        }
    }
    /**
     * Follows the pattern of settingOffSet without storing a time: it posts code 10 with either
     * the reset text or the retry text.
     */
    private void settingReSet() {
        try{
            String msg = "";
            boolean isReset = Util.setReSet(sDeviceIP);
            if(isReset ==true) {
                msg = getResources().getString(R.string.SettingrReset);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
            }
            Message msg1 = new Message();
            msg1.what = 10;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);
        }catch (Exception e){
        }
    }
    /**
     * On failure it clears isInitSetting before posting code 1, which tells case 1 to flip
     * switchAudio back to the state the device still has. The one-second sleep delays that
     * message; the method runs on a worker thread, so the sleep does not block the UI.
     */
    private void settingAudio(int audio_status) {
        try{
            String msg = "";
            boolean isSentOK = Util.setAudio(sDeviceIP,audio_status);
            if(isSentOK ==true) {
                msg = getResources().getString(R.string.SettingrOK);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
                isInitSetting = false;
            }

            Thread.sleep(1000);
            Message msg1 = new Message();
            msg1.what = 1;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);

        }catch (Exception e){
        }
    }

    /**
     * A failed write clears isInitSettingOSD. Case 31 then flips switch_OSD back, and the cleared
     * flag keeps osdListener from sending again during that flip.
     */
    private void settingOSD(int status) {
        try{
            String msg = "";
            boolean isSentOK = Util.setOSD(sDeviceIP,status);
            if(isSentOK ==true) {
                msg = getResources().getString(R.string.SettingrOK);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
                isInitSettingOSD = false;
            }

            Message msg1 = new Message();
            msg1.what = 31;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);

        }catch (Exception e){
        }
    }

    /**
     * Works like settingOSD but for the GPS OSD switch, clearing isInitSettingGPS_OSD on failure
     * and reporting under code 32.
     */
    private void settingGPS_OSD(int status) {
        try{
            String msg = "";
            boolean isSentOK = Util.setGPS_OSD(sDeviceIP,status);
            if(isSentOK ==true) {
                msg = getResources().getString(R.string.SettingrOK);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
                isInitSettingGPS_OSD = false;
            }

            Message msg1 = new Message();
            msg1.what = 32;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);

        }catch (Exception e){
        }
    }

    /**
     * Reports under code 141. Besides undoing a failed change, that branch shows or hides the
     * G-sensor level row to match the switch.
     */
    private void settingG_SensorS(int status) {
        try{
            String msg = "";
            boolean isSentOK = Util.setG_SensorS(sDeviceIP,status);
            if(isSentOK ==true) {
                msg = getResources().getString(R.string.SettingrOK);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
                isInitSettingG_Sensor = false;
            }

            Message msg1 = new Message();
            msg1.what = 141;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);

        }catch (Exception e){
        }
    }


    /**
     * Builds only the text and posts code 30, so the dialog is created on handler's thread; the
     * worker threads below call this method for exactly that reason.
     */
    private void showSettingAlertDialog(boolean isSentOK) {
        String msg = "";
        if(isSentOK ==true) {
            msg = getResources().getString(R.string.SettingrOK);
        }else{
            msg = getResources().getString(R.string.SettingRetry);
        }
        Message msg1 = new Message();
        msg1.what = 30;
        msg1.obj = String.valueOf(msg);
        handler.sendMessage(msg1);

    }
    /**
     * Posts code 3 even when the read throws, in which case it sends an empty string; setAbout
     * then finds fewer than five words and shows an empty firmware part.
     */
    private void getDeviceInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String info = "";
                try{

                    info= Util.getDeviceInfo(sDeviceIP);

                }catch (Exception e){}
                Message msg = new Message();
                msg.what = 3;
                msg.obj = info;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * The firmware text is the fourth word of the info after splitting on single spaces, and it is
     * taken only when there are at least five words. For example, "a b c 1.0 d" gives 1.0, while a
     * four-word string gives an empty F/W part. The app version comes from the package manager,
     * and any exception leaves tvAbout unchanged.
     */
    private void setAbout(String fw_version) {
        try{
            String fw = "";
            String ver[] = fw_version.split(" ");
            if(ver.length > 4) fw = ver[3];
            String appVersion
                    = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionName;
            tvAbout.setText(getResources().getString(R.string.switch_about)+"："+"F/W:"+fw +" ,App:V"+ appVersion);
        }catch (Exception e){
        }
    }
    /**
     * The first call, straight after onCreate, only clears isCreate. Every later resume takes the
     * address from Table_Flow.DEVICE_IP, then reloads the cloud rows and all device settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(isCreate == true) {
            isCreate = false;
            return;
        }
        sDeviceIP = Table_Flow.DEVICE_IP;
        //update data
        setCloudAcc();
        setStatus();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public String getDeviceIP() {
        return sDeviceIP;
    }

    /**
     * Stores the address and reloads everything at once, the same path a later onResume takes. It
     * must be called on the main thread, because setCloudAcc and setStatus change views directly.
     */
    public void setIP(String sDeviceIP) {
        this.sDeviceIP = sDeviceIP;
        setCloudAcc();
        setStatus();
    }
    /**
     * Reads channel 0 and then channel 1, and posts a two-element array under code 49; a null or
     * empty reply keeps "--" for that channel. An exception in either read ends the run before
     * anything is posted.
     */
    private void getDeviceBrightness() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String dLightness[] = {"--","--"};
                    String dLightness_Num = "";
                    //CH1
                    dLightness_Num = Util.getDeviceBrightness(sDeviceIP,0);
                    if(dLightness_Num != null && !dLightness_Num.equals("")) dLightness[0] = dLightness_Num;
                    //CH2
                    dLightness_Num = Util.getDeviceBrightness(sDeviceIP,1);
                    if(dLightness_Num != null && !dLightness_Num.equals("")) dLightness[1] = dLightness_Num;

                    Message msg1 = new Message();
                    msg1.what = 49;
                    msg1.obj = dLightness;
                    handler.sendMessage(msg1);

                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Must run on the UI thread, since it builds a dialog. The placeholder "--" is replaced by the
     * no_support text, so a field that shows "--" produces that message.
     */
    private void showAlertView(String msg) {
        if(msg.equals("--")) msg = getResources().getString(R.string.no_support) ;

        new AlertDialog.Builder(SettingActivity.this)
                .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.confirm), null )
                .show();

    }

    /**
     * A failure clears isInitSettingRecord first, so code 142 undoes the failed recording change
     * in the same way as the other switches.
     */
    private void setRecord_enable(int status) {
        try{
            String msg = "";
            boolean isSentOK = Util.setRecord_enable(sDeviceIP,status);
            if(isSentOK ==true) {
                msg = getResources().getString(R.string.SettingrOK);
            }else{
                msg = getResources().getString(R.string.SettingRetry);
                isInitSettingRecord = false;
            }
            Message msg1 = new Message();
            msg1.what = 142;
            msg1.obj = String.valueOf(msg);
            handler.sendMessage(msg1);
        }catch (Exception e){
        }
    }

    /**
     * Called only from a user press of switch_cloudRecode. A missing account or password shows a
     * dialog and flips the switch back. Otherwise CloudUtil.bindingServer receives the account
     * twice, the value of Table_Flow.DEVICE_CAM (or "2" when it is empty) and the new switch
     * state; its reply reaches handlerCloud as code 11.
     */
    private void bindingServer() {
        String sAcc = etCloudACC.getText().toString();
        String sPwd = etCloudPWD.getText().toString();
        if(sAcc.equals(""))  {
            showCloudPasswordType(getString(R.string.no_support));
            switch_cloudRecode.setChecked(!(switch_cloudRecode.isChecked()));
        }else {
            if(sPwd != null && !sPwd.equals(""))  {
                String sDeviceCam = Table_Flow.DEVICE_CAM;
                if(sDeviceCam == null || sDeviceCam.equals("")) sDeviceCam = "2";
                CloudUtil.bindingServer(sAcc,sPwd,sAcc,sDeviceCam,handlerCloud,11,switch_cloudRecode.isChecked());
            }else{
                showCloudPasswordType(getString(R.string.info_cloud_pwd_msg1));
                switch_cloudRecode.setChecked(!(switch_cloudRecode.isChecked()));
            }
        }
    }

    /**
     * Hides the keyboard first, then shows a dialog with a single confirm button that only closes
     * it.
     */
    private void showCloudPasswordType(String msg) {
        closeKeyboard();
        new AlertDialog.Builder(SettingActivity.this)
            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.confirm), null )
                .show();
    }

    /**
     * Ties the visibility of the account rows to the cloud switch: checked shows them, unchecked
     * removes them from the layout.
     */
    private void isShowCloudAcc() {
        if(switch_cloudRecode.isChecked() == true){
            llCloudAcc.setVisibility(View.VISIBLE);
        }else{
            llCloudAcc.setVisibility(View.GONE);
        }
    }

    /**
     * Queries the cloud only when both the stored password and the account written by
     * setCloudAccUI are non-empty; the answer goes to handlerCloud with code 12.
     */
    private void getCloudAccData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mAcc = etCloudACC.getText().toString();
                String sPWD = Util.getCloudPWD(SettingActivity.this);
                if(sPWD != null && !sPWD.equals("") && !mAcc.equals("")) {
                    CloudUtil.getDeviceData(mAcc,sPWD,handlerCloud,12);
                }
            }
        }).start();
    }

    /**
     * Cloud rows appear only for a device with a non-empty Table_Flow.DEVICE_ID whose type equals
     * Util.DEVICE_TYPE_E56C, and the device id then becomes the account text. Any other device
     * hides the rows and empties the account, which also keeps getCloudAccData from querying.
     */
    private void setCloudAccUI() {
        if(Table_Flow.DEVICE_ID != null && !Table_Flow.DEVICE_ID.equals("") && Table_Flow.DEVICE_TYPE.equals(Util.DEVICE_TYPE_E56C)) {
            llCloudAcc.setVisibility(LinearLayout.VISIBLE);
            ll_cloudRecode.setVisibility(LinearLayout.VISIBLE);
            etCloudACC.setText(Table_Flow.DEVICE_ID);
        }else {
            llCloudAcc.setVisibility(LinearLayout.GONE);
            ll_cloudRecode.setVisibility(LinearLayout.GONE);
            etCloudACC.setText("");
        }
    }

    //設定主頁面button監聽
    private View.OnClickListener btn_ResetListener = new View.OnClickListener() {
        // Hides the keyboard, shows progress and runs settingReSet on a worker thread, so the
        // device call stays off the UI thread; the result comes back as code 10.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    settingReSet();
                }
            }).start();
        }
    };

    private View.OnClickListener btn_DateListener = new View.OnClickListener() {
        // Sends the date request on a worker thread and posts either the OK text or the retry text
        // under code 10.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean  isSentOK =Util.isSetDate(sDeviceIP);
                    String msg = "";
                    if(isSentOK ==true) {
                        msg = getResources().getString(R.string.SettingrOK);
                    }else{
                        msg = getResources().getString(R.string.SettingRetry);
                    }
                    Message msg1 = new Message();
                    msg1.what = 10;
                    msg1.obj = String.valueOf(msg);
                    handler.sendMessage(msg1);
                }
            }).start();
        }
    };

    private View.OnClickListener btn_bitrateListener = new View.OnClickListener() {
        // Maps the spinner position to a bitrate, using the same tables that handler case 22
        // applies in reverse. MP4 devices use 4096, 5120 and 6144 for positions 1 to 3; other
        // devices use 512, 1024, 2048, 3072, 4096 and 5120 for positions 1 to 6. Position 0, or
        // any position without a value, leaves -1: nothing is sent and the retry text is shown.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean  isSentOK = false;
                    int pIndex = sp_bitrate.getSelectedItemPosition();
                    int bitrate = -1;
                    String msg = "";
                    if(IS_MP4_FILE.equals("Y")){
                        if(pIndex == 1) {
                            bitrate = 4096;
                        }else if(pIndex == 2) {
                            bitrate = 5120;
                        }else if(pIndex == 3) {
                            bitrate = 6144;
                        }
                    }else {
                        if(pIndex == 1) {
                            bitrate = 512;
                        }else if(pIndex == 2) {
                            bitrate = 1024;
                        }else if(pIndex == 3) {
                            bitrate = 2048;
                        }else if(pIndex == 4) {
                            bitrate = 3072;
                        }else if(pIndex == 5) {
                            bitrate = 4096;
                        }else if(pIndex == 6) {
                            bitrate = 5120;
                        }
                    }

                    if(bitrate > 0 )isSentOK =Util.setBitrate(sDeviceIP,bitrate);
                    if(isSentOK ==true) {
                        msg = getResources().getString(R.string.SettingrOK);
                    }else{
                        msg = getResources().getString(R.string.SettingRetry);
                    }
                    Message msg1 = new Message();
                    msg1.what = 30;
                    msg1.obj = String.valueOf(msg);
                    handler.sendMessage(msg1);
                }
            }).start();
        }
    };

    private View.OnClickListener btn_fileLenListener = new View.OnClickListener() {
        // Positions 1, 2 and 3 send 60, 180 and 300, the three values that case 21 maps back to
        // those positions. Position 0 sends nothing and reports the retry text.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean  isSentOK = false ;
                    int pIndex = sp_fileLen.getSelectedItemPosition();
                    int rLen = -1;
                    String msg = "";
                    if(pIndex ==  1) {
                        rLen = 60;
                    }else if(pIndex == 2) {
                        rLen = 3 * 60;
                    }else if(pIndex == 3) {
                        rLen = 5 * 60;
                    }

                    if(rLen > 0 ) isSentOK =Util.setRecordTime(sDeviceIP,rLen);
                    if(isSentOK ==true) {
                        msg = getResources().getString(R.string.SettingrOK);
                    }else{
                        msg = getResources().getString(R.string.SettingRetry);
                    }
                    Message msg1 = new Message();
                    msg1.what = 30;
                    msg1.obj = String.valueOf(msg);
                    handler.sendMessage(msg1);
                }
            }).start();
        }
    };

    private View.OnClickListener btn_NT_PALListener = new View.OnClickListener() {
        // Position 1 sends "0" and position 2 sends "1"; case 23 shows the reply words NTSC and
        // PAL at these same positions. Any other position sends nothing and reports the retry
        // text.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean  isSentOK = false ;
                    int pIndex = sp_NT_PAL.getSelectedItemPosition();
                    String rNorm = "";

                    String msg = "";
                    if(pIndex ==  1) {
                        rNorm = "0";
                    }else if(pIndex == 2) {
                        rNorm = "1";
                    }

                    if(!rNorm.equals("")) isSentOK =Util.setVideoNorm(sDeviceIP,rNorm);
                    if(isSentOK ==true) {
                        msg = getResources().getString(R.string.SettingrOK);
                    }else{
                        msg = getResources().getString(R.string.SettingRetry);
                    }
                    Message msg1 = new Message();
                    msg1.what = 30;
                    msg1.obj = String.valueOf(msg);
                    handler.sendMessage(msg1);
                }
            }).start();
        }
    };

    private View.OnClickListener btn_Speed_unitListener = new View.OnClickListener() {
        // Only positions 1 and 2 carry a value, "0" and "1". Any other position, including 3,
        // where case 26 places a reported "2", leaves the string empty, so nothing is sent and the
        // retry text is shown.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean  isSentOK = false ;
                    int pIndex = sp_speed_unit.getSelectedItemPosition();
                    String rSpeedUnit = "";

                    String msg = "";
                    if(pIndex ==  1) {
                        rSpeedUnit = "0";
                    }else if(pIndex == 2) {
                        rSpeedUnit = "1";
                    }

                    if(!rSpeedUnit.equals("")) isSentOK =Util.setSpeed_unit(sDeviceIP,rSpeedUnit);
                    if(isSentOK ==true) {
                        msg = getResources().getString(R.string.SettingrOK);
                    }else{
                        msg = getResources().getString(R.string.SettingRetry);
                    }
                    Message msg1 = new Message();
                    msg1.what = 30;
                    msg1.obj = String.valueOf(msg);
                    handler.sendMessage(msg1);
                }
            }).start();
        }
    };

    //車牌登入
    private View.OnClickListener btn_LPNListener = new View.OnClickListener() {
        // An empty plate posts code 10 with the ssidNull text and does not contact the device.
        // Otherwise settingLPN runs on a worker thread, using the plate text read there.
        public void onClick(View v){
            closeKeyboard();
            if(etLPN.getText().toString().equals("")){
                Message msg1 = new Message();
                msg1.what = 10;
                msg1.obj = String.valueOf(getResources().getString(R.string.ssidNull));
                handler.sendMessage(msg1);
            }else{
                pbar.setVisibility(View.VISIBLE);
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        settingLPN(etLPN.getText().toString());
                    }
                }).start();
            }
        }
    };

    //WiFi login
    private View.OnClickListener btn_WiFiListener = new View.OnClickListener() {
        // The checks run in order. If either field is empty, the ssidNull text is shown; if the
        // password is shorter than 8 characters, the ssidpwdlen text is shown; only after both
        // checks pass does settingWiFi start. The warnings go through code 10 on handler rather
        // than through a dialog built here.
        public void onClick(View v){
            closeKeyboard();
            if(etPWD.getText().toString().equals("") || etSSID.getText().toString().equals("")){
                Message msg1 = new Message();
                msg1.what = 10;
                msg1.obj = String.valueOf(getResources().getString(R.string.ssidNull));
                handler.sendMessage(msg1);
            }else {
                if (etPWD.length() < 8) {
                    Message msg1 = new Message();
                    msg1.what = 10;
                    msg1.obj = String.valueOf(getResources().getString(R.string.ssidpwdlen));
                    handler.sendMessage(msg1);
                } else {
                    pbar.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingWiFi(etSSID.getText().toString(), etPWD.getText().toString());
                        }
                    }).start();
                }
            }
        }
    };

    private View.OnClickListener btn_OffsetListener = new View.OnClickListener() {
        // Asks for confirmation first. Only the positive button starts settingOffSet; the cancel
        // button just closes the dialog.
        public void onClick(View v){
            closeKeyboard();
            new AlertDialog.Builder(SettingActivity.this)
                    .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                    .setMessage(getResources().getString(R.string.offSetMsg))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            pbar.setVisibility(View.VISIBLE);
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    settingOffSet();
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .show();
        }
    };


    ArrayAdapter<String> g_sensorAdapter;
    private CompoundButton.OnCheckedChangeListener audioListener = new CompoundButton.OnCheckedChangeListener() {
        // Fires both on user taps and on setChecked calls from handler. It writes only when the
        // device state has been read (isSettingAudio) and no read or undo is under way
        // (isInitSetting), so case 2 and the undo in case 1, which both run with isInitSetting
        // false, never echo a value back. Checked sends 1, unchecked sends 0.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            closeKeyboard();
            if(isInitSetting == true && isSettingAudio == true) {
                pbar.setVisibility(View.VISIBLE);
                if (isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingAudio(1);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingAudio(0);
                        }
                    }).start();
                }
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener g_SensorSListener = new CompoundButton.OnCheckedChangeListener() {
        // Uses the same guard as audioListener, with the G-sensor flags; results come back as code
        // 141.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            closeKeyboard();
            if(isInitSettingG_Sensor == true && isSettingG_Sensor == true) {
                pbar.setVisibility(View.VISIBLE);
                if (isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingG_SensorS(1);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingG_SensorS(0);
                        }
                    }).start();
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener switch_RecordingListener = new CompoundButton.OnCheckedChangeListener() {
        // Uses the same guard with the recording flags; 1 or 0 goes to setRecord_enable, and the
        // result comes back as code 142.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            closeKeyboard();
            if(isInitSettingRecord == true && isSettingRecord == true) {
                pbar.setVisibility(View.VISIBLE);
                if (isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setRecord_enable(1);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setRecord_enable(0);
                        }
                    }).start();
                }
            }
        }
    };

    //set OSD
    private CompoundButton.OnCheckedChangeListener osdListener = new CompoundButton.OnCheckedChangeListener() {
        // Uses the same guard with the OSD flags and reports under code 31.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            closeKeyboard();
            if(isInitSettingOSD == true && isSettingOSD == true) {
                pbar.setVisibility(View.VISIBLE);
                if (isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingOSD(1);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingOSD(0);
                        }
                    }).start();
                }
            }
        }
    };
    //set GPS OSD
    private CompoundButton.OnCheckedChangeListener gps_osdListener = new CompoundButton.OnCheckedChangeListener() {
        // Uses the same guard with the GPS OSD flags and reports under code 32.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            closeKeyboard();
            if(isInitSettingGPS_OSD == true && isSettingGPS_OSD == true) {
                pbar.setVisibility(View.VISIBLE);
                if (isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingGPS_OSD(1);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingGPS_OSD(0);
                        }
                    }).start();
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener cloudRecodeListener = new CompoundButton.OnCheckedChangeListener() {
        // isPressed filters out setChecked calls made by code, such as those in handlerCloud case
        // 12, so a bind starts only from a tap.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!buttonView.isPressed()) return;
            bindingServer();
        }
    };

    private CompoundButton.OnCheckedChangeListener GPStoDeviceListener = new CompoundButton.OnCheckedChangeListener() {
        // Reacts only to user taps. On Android Q and above, turning the switch on first needs
        // coarse location. If that is missing, coarse and fine location are requested through
        // Table_Flow.table_Flow with code 104, so that activity receives the answer, and the
        // switch is set back off. With the permission in place, the lLayout panel is shown the
        // first time; otherwise requestPermission runs. Turning the switch off stops the service
        // and stores N.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!buttonView.isPressed()) return;
            if(isChecked){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(Table_Flow.table_Flow,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION}, 104);
                        switchGPS.setChecked(false);
                        return;
                    }
                }

                if(isShowPermissions == true){
                    lLayout.setVisibility(View.VISIBLE);
                }else {
                    requestPermission();
                }
            }else {
                stopGPStoDevice();
                Util.savePhoneGPSSwitch(SettingActivity.this,"N");
            }
        }
    };

    private View.OnClickListener btn_cloudRecodeListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    //ADAS
    //開啟ADAS button監聽
    private View.OnClickListener btn_ADASListener = new View.OnClickListener() {
        // Loads the ADAS key=value lines on a worker thread. Any exception becomes an empty list,
        // which case 100 reports with the no_support text. This local list shadows the adasData
        // map field.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {

                @Override
                public void run() {

                    ArrayList<String> adasData ;
                    try{
                        adasData = new ArrayList<String>(Util.getADAS_Datas(sDeviceIP));
                    }catch (Exception e){
                        adasData = new ArrayList<String>();
                    }
                    Message msg = new Message();
                    msg.what = 100;
                    msg.obj = adasData;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    };

    //ADAS確認送出
    private View.OnClickListener btn_adasConfirmListener = new View.OnClickListener() {
        // A Handler on the main looper receives the ADASUpload result. what 1 with "Y" reports
        // success and closes the ADAS panel; what 1 with any other text reports retry and keeps
        // the panel open; any other what only hides the progress bar.
        public void onClick(View v)
        {
            //ADAS setting
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);
            Handler h = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String sResult = (String)msg.obj;
                    if(msg.what == 1){
                        pbar.setVisibility(View.INVISIBLE);
                        Log.d("TAG","");


                        String sMsg = "";
                        if(sResult.equals("Y")){
                            sMsg = getResources().getString(R.string.SettingrOK);
                            ll_adas.setVisibility(View.GONE);
                        }else{
                            sMsg = getResources().getString(R.string.SettingRetry);
                        }
                        new AlertDialog.Builder(SettingActivity.this)
                                .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                                .setMessage(sMsg)
                                .setPositiveButton(getResources().getString(R.string.confirm), null )
                                .show();
                    }else{
                        pbar.setVisibility(View.INVISIBLE);
                    }
                }
            };

            // getSData returns the adapter's current values as one string, in the form
            // ADASBaseAdapter builds.
            String sData =  adasBASet.getSData();
            String sAccount =Util.ACCOUNT;
            String sPWD = Util.PASSWORD;
            String sIP = sDeviceIP;
            // Uploads the values currently edited in the adapter, using the camera's account and
            // password above.
            new ADASUpload(sData,SettingActivity.this,h,sIP,sAccount,sPWD).start();
        }
    };


    //ADAS取消送出
    private View.OnClickListener btn_adasCancelListener = new View.OnClickListener() {
        // Closes the panel without sending anything; the edited values stay in adasBASet and the
        // adasData map.
        public void onClick(View v)
        {
            ll_adas.setVisibility(View.GONE);
            closeKeyboard();
        }
    };

    private View.OnClickListener btn_OffTimeListener = new View.OnClickListener() {
        // Empty or "--" text shows a dialog instead of sending, and showAlertView turns "--" into
        // the no_support text. Otherwise the text goes to the device as typed, already held
        // between 0 and 86400 by its watcher, and the result comes back as code 30.
        public void onClick(View v){
            closeKeyboard();
            if(etAccOffTime.getText().toString().equals("") || etAccOffTime.getText().toString().equals("--")){
                showAlertView(etAccOffTime.getText().toString());
            }else {
                pbar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        boolean  isSentOK =Util.setOffTime(sDeviceIP,etAccOffTime.getText().toString());
                        showSettingAlertDialog(isSentOK);
                    }
                }).start();

            }
        }
    };

    private View.OnClickListener btn_LightnessCH1Listener = new View.OnClickListener() {
        // Same checks as the off-time button. The value is sent for channel 0 and has already been
        // held between 1 and 100 by the field's watcher.
        public void onClick(View v)
        {
            closeKeyboard();
            if(etLightnessCH1.getText().toString().equals("")  || etLightnessCH1.getText().toString().equals("--") ){
                showAlertView(etLightnessCH1.getText().toString());
            }else {
                pbar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Integer.valueOf runs on the worker thread. Text the watcher could not
                        // parse, such as a lone "-", is not sent and reported as not set.
                        boolean  isSentOK = false;
                        try {
                            isSentOK =Util.setDeviceBrightness(sDeviceIP,0,Integer.valueOf(etLightnessCH1.getText().toString()));
                        } catch (NumberFormatException e) {}
                        showSettingAlertDialog(isSentOK);
                    }
                }).start();

            }
        }
    };

    private View.OnClickListener btn_LightnessCH2Listener = new View.OnClickListener() {
        // Channel 1 version of the CH1 button; text that does not parse as an int is not sent and
        // is reported as not set.
        public void onClick(View v)
        {
            closeKeyboard();
            if(etLightnessCH2.getText().toString().equals("")  || etLightnessCH2.getText().toString().equals("--")){
                showAlertView(etLightnessCH2.getText().toString());
            }else {
                pbar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean  isSentOK = false;
                        try {
                            isSentOK =Util.setDeviceBrightness(sDeviceIP,1,Integer.valueOf(etLightnessCH2.getText().toString()));
                        } catch (NumberFormatException e) {}
                        showSettingAlertDialog(isSentOK);
                    }
                }).start();
            }
        }
    };

    private View.OnClickListener btn_FPSListener = new View.OnClickListener() {
        // The frame rate is sent as text, held between 1 and 30 by its watcher. "--" marks a
        // device without a frame rate and produces the no_support dialog.
        public void onClick(View v)
        {
            closeKeyboard();
            if(et_FPS.getText().toString().equals("")  || et_FPS.getText().toString().equals("--")){
                showAlertView(et_FPS.getText().toString());

            }else {
                pbar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean  isSentOK =Util.setFPS(sDeviceIP,et_FPS.getText().toString());
                        showSettingAlertDialog(isSentOK);
                    }
                }).start();
            }
        }
    };

    //設定G-Sensor
    private View.OnClickListener btn_G_sensorListener = new View.OnClickListener() {
        // Positions 1, 2 and 3 send levels 3, 2 and 1, the reverse order that case 42 maps back.
        // Position 0 sends nothing and reports the retry text.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean  isSentOK = false ;
                    int pIndex = sp_G_sensor.getSelectedItemPosition();
                    int rLen = -1;

                    if(pIndex ==  1) {
                        rLen = 3;
                    }else if(pIndex == 2) {
                        rLen = 2;
                    }else if(pIndex == 3) {
                        rLen = 1;
                    }

                    if(rLen > 0 ) isSentOK =Util.setGSensorLevel(sDeviceIP,rLen);
                    showSettingAlertDialog(isSentOK);
                }
            }).start();
        }
    };

    private View.OnClickListener btn_ResolutionListener = new View.OnClickListener() {
        // Position 0 sends nothing. Position 1 sends "720P" and position 2 sends "1080P", and any
        // higher position sends the initial "720P". Case 46 maps the same two names back to
        // positions 1 and 2.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean  isSentOK = false ;
                    int pIndex = sp_Resolution.getSelectedItemPosition();
                    String rLen = "720P";

                    if(pIndex ==  1) {
                        rLen = "720P";
                    }else if(pIndex == 2) {
                        rLen = "1080P";
                    }
                    if(pIndex > 0 ) isSentOK =Util.setResolution(sDeviceIP,rLen);
                    showSettingAlertDialog(isSentOK);
                }
            }).start();
        }
    };

    //切換預覽模式
    private View.OnClickListener btn_LocalViewListener = new View.OnClickListener() {
        // Sends the live-view change request, which carries no value, and reports through code 30.
        public void onClick(View v)
        {
            closeKeyboard();
            pbar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isSentOK =Util.setDeviceChangeLive(sDeviceIP);
                    showSettingAlertDialog(isSentOK);
                }
            }).start();
        }
    };

    //Handle(處理多執行項目)
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds the activity,
        // which is the main thread, so every branch here runs where views may be changed. Each
        // what value is posted by one or more worker methods above; a what with no case, such as 0
        // for an unknown status key, is ignored.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The device value "1" checks the switch and any other text unchecks it. Both
                // flags turn true only after setChecked, so this update is not written back, while
                // later user taps are.
                case 2:
                    String Audio_Status = (String) msg.obj;

                    if(Audio_Status.equals("1")) {
                        switchAudio.setChecked(true);
                    }else {
                        switchAudio.setChecked(false);
                    }
                    isSettingAudio = true;
                    isInitSetting = true;
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                // isInitSetting being false here means settingAudio failed, so the switch is
                // flipped back to its previous state. audioListener ignores that flip because the
                // flag is still false; the flag is then restored.
                case 1:
                    if(!isInitSetting){
                        switchAudio.setChecked(!switchAudio.isChecked()) ;
                    }
                    isInitSetting = true;
                    String msg_Switch_Audio = (String) msg.obj;
                    showAlertView(msg_Switch_Audio);
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                // OSD write result, undone on failure by the same rule as case 1.
                case 31:
                    try{
                        if(!isInitSettingOSD){
                            switch_OSD.setChecked(!switch_OSD.isChecked()) ;
                        }
                        isInitSettingOSD = true;
                        String msg_OSD = (String) msg.obj;
                        showAlertView(msg_OSD);
                        pbar.setVisibility(View.INVISIBLE);
                    }catch (Exception e){}
                    break;
                case 32:
                    try{
                        if(!isInitSettingGPS_OSD){
                            switch_GPS_OSD.setChecked(!switch_GPS_OSD.isChecked()) ;
                        }
                        isInitSettingGPS_OSD = true;
                        String msg_GPS_OSD = (String) msg.obj;
                        showAlertView(msg_GPS_OSD);
                        pbar.setVisibility(View.INVISIBLE);
                    }catch (Exception e){}
                    break;
                // A null value throws inside the try and leaves the switch as it was; the flags
                // and the progress bar are still updated after the catch.
                case 24:
                    try{
                        String OSD= (String) msg.obj;
                        if(OSD.equals("1")){
                            switch_OSD.setChecked(true);
                        }else {
                            switch_OSD.setChecked(false);
                        }
                    }catch (Exception e){
                    }
                    isSettingOSD = true;
                    isInitSettingOSD = true;
                    pbar.setVisibility(View.INVISIBLE);
                    break;

                case 25:
                    try{
                        String OSD= (String) msg.obj;
                        if(OSD.equals("1")){
                            switch_GPS_OSD.setChecked(true);
                        }else {
                            switch_GPS_OSD.setChecked(false);
                        }
                    }catch (Exception e){
                    }
                    isSettingGPS_OSD = true;
                    isInitSettingGPS_OSD = true;
                    pbar.setVisibility(View.INVISIBLE);
                    break;

                // The device values "0", "1" and "2" select positions 1, 2 and 3. Any other string
                // leaves the selection unchanged, and only an exception resets it to 0.
                case 26:
                    try{
                        String OSD_unit= (String) msg.obj;
                        if(OSD_unit.equals("0")){
                            sp_speed_unit.setSelection(1);
                        }else if(OSD_unit.equals("1")){
                            sp_speed_unit.setSelection(2);
                        }else if(OSD_unit.equals("2")){
                            sp_speed_unit.setSelection(3);
                        }
                    }catch (Exception e){
                        sp_speed_unit.setSelection(0);
                    }
                    break;

                // Integer form of the speed unit: 0 and 1 select positions 1 and 2, and any other
                // number or unparsable text selects position 0.
                case 27:
                    try{
                        int iSpeedUnit = Integer.valueOf((String) msg.obj);
                        if(iSpeedUnit == 0){
                            sp_speed_unit.setSelection(1);
                        }else if(iSpeedUnit == 1){
                            sp_speed_unit.setSelection(2);
                        }else {
                            sp_speed_unit.setSelection(0);
                        }
                    }catch (Exception e){
                        sp_speed_unit.setSelection(0);
                    }
                    break;

                // The value is divided by 100. A result below 5 shows the icon instead of text;
                // otherwise the percentage is shown with two decimals. For example, "1234" shows
                // 12.34%, while "350" gives 3.5 and shows the icon. Empty, "--" or unparsable text
                // shows "--".
                case 12:
                    try{
                        String sd_status = (String) msg.obj;
                        if(sd_status.equals("") || sd_status.equals("--")){
                            iv_sdlife.setVisibility(View.GONE);
                            tv_sdlife.setVisibility(View.VISIBLE);
                            tv_sdlife.setText("--");
                        }else {
                            double d = Float.valueOf(sd_status) / 100;
                            if (d < 5) {
                                iv_sdlife.setVisibility(View.VISIBLE);
                                tv_sdlife.setVisibility(View.GONE);
                            } else {
                                iv_sdlife.setVisibility(View.GONE);
                                tv_sdlife.setVisibility(View.VISIBLE);
                                DecimalFormat decimalFormat = new DecimalFormat(".00"); //构造方法的字符格式这里如果小数不足2位,会以0补足.
                                String p = decimalFormat.format(Float.valueOf(sd_status)/100)+"%";//format 返回的是字符串
                                tv_sdlife.setText(p);
                            }
                        }
                    }catch (Exception e){
                        iv_sdlife.setVisibility(View.GONE);
                        tv_sdlife.setVisibility(View.VISIBLE);
                        tv_sdlife.setText("--");
                    }
                    break;
                // Generic result branch, used by many setters and by showSettingAlertDialog: it
                // shows the text and hides the progress bar.
                case 30:
                    try{
                        String msg_E69_msg = (String) msg.obj;
                        showAlertView(msg_E69_msg);
                        pbar.setVisibility(View.INVISIBLE);
                    }catch (Exception e){
                        sp_speed_unit.setSelection(0);
                    }
                    break;

                case 3:
                    try{
                        String DeviceInfo_msg = (String) msg.obj;
                        setAbout(DeviceInfo_msg);
                    }catch (Exception e){
                        Log.i("TAG","handler  "+ 1+" "+" err");
                    }
                    break;
                // Same display as case 30, used for the reset, offset and date results and for the
                // plate and WiFi input warnings.
                case 10:
                    String msg_new = (String) msg.obj;
                    showAlertView(msg_new);
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                // The saved WiFi data is taken from the fields as they are now, and only when the
                // result text equals the SettingrOK string.
                case 11:
                    String msg_WiFi = (String) msg.obj;
                    showAlertView(msg_WiFi);
                    pbar.setVisibility(View.INVISIBLE);
                    if(msg_WiFi.equals(getResources().getString(R.string.SettingrOK))) {
                        Util.saveDeviceWiFiData(SettingActivity.this, etSSID.getText().toString(), etPWD.getText().toString());
                    }
                    break;
                // Recording write result, undone on failure by the same rule as case 1.
                case 142:
                    if(!isInitSettingRecord){
                        switchRecording.setChecked(!switchRecording.isChecked());
                    }
                    isInitSettingRecord = true;
                    String msgRecord = (String) msg.obj;
                    showAlertView(msgRecord);
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    String sLPN = (String) msg.obj;
                    try{
                        etLPN.setText(sLPN);
                    }catch (Exception e){
                        Log.i("TAG","handler  "+ 4+" "+" err");
                        etLPN.setText("");
                    }
                    break;
                // After any undo, the level row follows the final switch state, so a failed enable
                // leaves the row hidden.
                case 141:
                    try{
                        if(!isInitSettingG_Sensor){
                            switchG_SensorSwitch.setChecked(!switchG_SensorSwitch.isChecked());
                        }
                        isInitSettingG_Sensor = true;
                        if(switchG_SensorSwitch.isChecked()) {
                            ll_G_sensor.setVisibility(View.VISIBLE);
                        }else {
                            ll_G_sensor.setVisibility(View.GONE);
                        }

                        String msg_g_senor  = (String) msg.obj;
                        showAlertView(msg_g_senor);
                        pbar.setVisibility(View.INVISIBLE);
                    }catch (Exception e){
                    }
                    break;
                // A non-empty list fills the adapter and opens the ADAS panel. An empty list,
                // including the one produced by a failed read, shows the no_support text.
                case 100:
                    try{
                        pbar.setVisibility(View.INVISIBLE);
                        ArrayList<String> adasData = (ArrayList<String>) msg.obj;

                        if(adasData.size() > 0) {
                            setADASData(adasData);
                            ll_adas.setVisibility(View.VISIBLE);
                        }else {
                            showAlertView(getResources().getString(R.string.no_support));
                        }
                    }catch (Exception e){
                    }
                    break;
                // Each channel's field shows its value or "--", and "--" also disables that field
                // so it cannot be edited. An array that is null or not of length two shows "--" in
                // both fields and disables both.
                case 49:
                    String dLightness_msg[] = (String[])msg.obj;
                    try{
                        if(dLightness_msg != null && dLightness_msg.length == 2){
                            etLightnessCH1.setText(dLightness_msg[0]);
                            if(dLightness_msg[0].equals("--")) etLightnessCH1.setEnabled(false);
                            else etLightnessCH1.setEnabled(true);

                            etLightnessCH2.setText(dLightness_msg[1]);
                            if(dLightness_msg[1].equals("--")) etLightnessCH2.setEnabled(false);
                            else etLightnessCH2.setEnabled(true);
                        }else {
                            etLightnessCH1.setText("--");
                            etLightnessCH2.setText("--");
                            etLightnessCH1.setEnabled(false);
                            etLightnessCH2.setEnabled(false);
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler DeviceInfo is Mp4  err");
                    }
                    break;
                // bitrateAdapterIsOpen is true while the MP4 adapter (resolutionAdapterE69) is on
                // sp_bitrate. setAdapter is only called when the kind changes, so a repeated
                // message keeps the current selection. Non-MP4 devices also hide the file-length
                // row.
                case 48:
                    String DeviceInfo_isMP4 = (String) msg.obj;
                    try{
                        if(DeviceInfo_isMP4.equals("Y")){
                            if(!bitrateAdapterIsOpen) {
                                sp_bitrate.setAdapter(resolutionAdapterE69);
                                bitrateAdapterIsOpen = true;

                            }
                            ly_fileLen.setVisibility(View.VISIBLE);
                        }else {
                            if(bitrateAdapterIsOpen) {
                                sp_bitrate.setAdapter(resolutionAdapter);
                                bitrateAdapterIsOpen = false;
                            }
                            ly_fileLen.setVisibility(View.GONE);
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler DeviceInfo is Mp4  err");
                    }
                    break;
                // Swaps the adapter according to the IS_MP4_FILE field, without touching the
                // file-length row that case 48 also manages.
                case 20:
                    try{
                        if(IS_MP4_FILE.equals("Y")){
                            if(!bitrateAdapterIsOpen) {
                                sp_bitrate.setAdapter(resolutionAdapterE69);
                                bitrateAdapterIsOpen = true;
                            }
                        }else {
                            if(bitrateAdapterIsOpen) {
                                sp_bitrate.setAdapter(resolutionAdapter);
                                bitrateAdapterIsOpen = false;
                            }
                        }
                    }catch (Exception e){
                    }
                    break;
                // Inverse of the tables in btn_bitrateListener: with MP4, "5120" selects position
                // 2; without MP4, "5120" selects position 6. Any unknown value selects 0. The
                // table is chosen from IS_MP4_FILE as it stands when the message is handled.
                case 22:
                    try{
                        String bitrate = (String) msg.obj;
                        if(IS_MP4_FILE.equals("Y")) {
                            if(bitrate.equals("4096")) {
                                sp_bitrate.setSelection(1);
                            }else if(bitrate.equals("5120")) {
                                sp_bitrate.setSelection(2);
                            }else if(bitrate.equals("6144")) {
                                sp_bitrate.setSelection(3);
                            }else {
                                sp_bitrate.setSelection(0);
                            }
                        }else {
                            if(bitrate.equals("512")) {
                                sp_bitrate.setSelection(1);
                            }else if(bitrate.equals("1024")) {
                                sp_bitrate.setSelection(2);
                            }else if(bitrate.equals("2048")) {
                                sp_bitrate.setSelection(3);
                            }else if(bitrate.equals("3072")) {
                                sp_bitrate.setSelection(4);
                            }else if(bitrate.equals("4096")) {
                                sp_bitrate.setSelection(5);
                            }else if(bitrate.equals("5120")) {
                                sp_bitrate.setSelection(6);
                            }else {
                                sp_bitrate.setSelection(0);
                            }
                        }
                    }catch (Exception e){
                        sp_bitrate.setSelection(0);
                    }
                    break;
                // 60, 180 and 300 select positions 1 to 3, matching what btn_fileLenListener
                // sends; other numbers and unparsable text select position 0.
                case 21:
                    try{
                        String msg_filelen = (String) msg.obj;
                        try{
                            int len = -1;
                            len = Integer.valueOf(msg_filelen);
                            switch (len){
                                case 60:
                                    sp_fileLen.setSelection(1);
                                    break;
                                case 180:
                                    sp_fileLen.setSelection(2);
                                    break;
                                case 300:
                                    sp_fileLen.setSelection(3);
                                    break;
                                default:
                                    sp_fileLen.setSelection(0);
                                    break;
                            }
                        }catch (Exception e){
                            sp_fileLen.setSelection(0);
                        }
                    }catch (Exception e){}
                    break;
                // Only the exact words NTSC and PAL select positions 1 and 2; anything else
                // selects 0.
                case 23:
                    try{
                        String norm = (String) msg.obj;
                        try{
                            if(norm.equals("NTSC")){
                                sp_NT_PAL.setSelection(1);
                            }else if(norm.equals("PAL")) {
                                sp_NT_PAL.setSelection(2);
                            }else {
                                sp_NT_PAL.setSelection(0);
                            }
                        }catch (Exception e){
                            sp_NT_PAL.setSelection(0);
                        }
                    }catch (Exception e){
                    }
                    break;
                // Recording state from the status read. The flags turn true only after setChecked,
                // so this update is not sent back.
                case 40:
                    try{
                        String sRecordEnable = (String) msg.obj;
                        if(sRecordEnable.equals("1")){
                            switchRecording.setChecked(true);
                        }else {
                            switchRecording.setChecked(false);
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler DEVICE_RECORD_ENABLE  err");
                    }
                    isSettingRecord = true;
                    isInitSettingRecord = true;
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                // Sets the G-sensor switch and the visibility of the level row together, then
                // enables the switch's listener through both flags.
                case 41:
                    try{
                        String sGSensorEnable = (String) msg.obj;
                        if(sGSensorEnable.equals("1")){
                            switchG_SensorSwitch.setChecked(true);
                            ll_G_sensor.setVisibility(View.VISIBLE);
                        }else {
                            switchG_SensorSwitch.setChecked(false);
                            ll_G_sensor.setVisibility(View.GONE);
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler DEVICE_GSENSOR_ENABLE  err");
                    }
                    isSettingG_Sensor = true;
                    isInitSettingG_Sensor = true;
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                // Level 1 selects position 3 and level 3 selects position 1, the inverse of
                // btn_G_sensorListener; anything else selects 0.
                case 42:
                    String sg = (String) msg.obj;
                    try{
                        int lg = -1;
                        lg = Integer.valueOf(sg);

                        switch (lg){
                            case 1:
                                sp_G_sensor.setSelection(3);
                                break;
                            case 2:
                                sp_G_sensor.setSelection(2);
                                break;
                            case 3:
                                sp_G_sensor.setSelection(1);
                                break;
                            default:
                                sp_G_sensor.setSelection(0);
                                break;
                        }
                    }catch (Exception e){
                        sp_G_sensor.setSelection(0);
                        Log.i("TAG","handler DEVICE_GSENSOR  err");
                    }
                    break;

                // A missing, empty or "--" rate shows "--" and disables the field;
                // LightnessTextWatcher leaves "--" unchanged.
                case 44:
                    String sFPS = (String) msg.obj;
                    try{
                        if(sFPS == null || sFPS.equals("--") || sFPS.equals("")) {
                            et_FPS.setText("--");
                            et_FPS.setEnabled(false);
                        }else {
                            et_FPS.setText(sFPS);
                            et_FPS.setEnabled(true);
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler DEVICE_FPS  err");
                    }
                    break;
                // Only the exact names 720P and 1080P select positions 1 and 2; anything else
                // selects 0.
                case 46:
                    String sRESOLUTION = (String) msg.obj;
                    try{
                        if(sRESOLUTION.equals("720P")){
                            sp_Resolution.setSelection(1);
                        }else if(sRESOLUTION.equals("1080P")) {
                            sp_Resolution.setSelection(2);
                        }else {
                            sp_Resolution.setSelection(0);
                        }
                    }catch (Exception e){
                        sp_Resolution.setSelection(0);
                        Log.i("TAG","handler DEVICE_RESOLUTION  err");
                    }
                    break;
                // Handles the ACC off time with the same placeholder rules as case 44.
                case 43:
                    String OffTime_Data = (String) msg.obj;
                    try{
                        if(OffTime_Data == null || OffTime_Data.equals("--") || OffTime_Data.equals("")) {
                            etAccOffTime.setText("--");
                            etAccOffTime.setEnabled(false);
                        }else {
                            etAccOffTime.setText(OffTime_Data);
                            etAccOffTime.setEnabled(true);
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler sDEVICE_OFFTIME  err");
                    }
                    break;
                case 45:
                    String TimeZone = (String) msg.obj;
                    String sTZ = "--";
                    try{
                        // The device reports the offset in minutes. For example, 480 gives
                        // "GMT+08:00" and -210 gives "GMT-03:30": a negative offset is written
                        // as its sign and its size. Empty, "--" or non-numeric input leaves "--".
                        if(TimeZone != null && !TimeZone.equals("--") && !TimeZone.equals("")) {
                            int iTZ = Integer.valueOf(TimeZone);
                            if(iTZ >= 0) {
                                sTZ = "GMT+"+String.format("%02d:%02d", iTZ/60, iTZ%60);
                            }
                            else {
                                // Unary minus binds before / and %, so both parts use the positive
                                // size of the offset: for -210 that is 210/60 = 3 and 210%60 = 30.
                                sTZ = "GMT-"+String.format("%02d:%02d", -iTZ/60, -iTZ%60);
                            }
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler DEVICE_TIMEZONE  err");
                    }
                    tvTZMsg.setText(sTZ);
                    break;
                // Shows the battery text as received, with "--" for a missing or empty value.
                case 47:
                    String Battery = (String) msg.obj;
                    try{
                        if(Battery == null || Battery.equals("") || Battery.equals("--")) {
                            tvBatteryMsg.setText("--");
                        }else {
                            tvBatteryMsg.setText(Battery);
                        }
                    }catch (Exception e){
                        Log.i("TAG","handler DEVICE_BATTERY  err");
                        tvBatteryMsg.setText("--");
                    }
                    break;
            }
        }
    };

    /**
     * Bound explicitly to the main looper. CloudUtil is handed code 12 for the account query and
     * code 11 for the bind started by bindingServer.
     */
    private Handler handlerCloud = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A map whose PROD_ID is anything but "501" checks the cloud switch, and a null
                // map unchecks it; a map without PROD_ID throws and leaves the switch unchanged.
                // These setChecked calls do not start a bind, because cloudRecodeListener acts
                // only on pressed buttons.
                case 12:
                    try{
                        cloudData =  (Map<String, Object>) msg.obj;
                        if(cloudData != null && !cloudData.get("PROD_ID").equals("501")) {
                            switch_cloudRecode.setChecked(true);
                        }else {
                            switch_cloudRecode.setChecked(false);
                        }
                    }catch (Exception e){
                    }
                    break;
                // When data[0] is Y, result code "000" stores the account and password through
                // Util.setCloudData and shows a confirmation, "023" shows the info_cloud_pwd_msg4
                // dialog, and any other code shows the retry toast. Every outcome other than "000"
                // flips the switch back, undoing the tap that started the bind.
                case 11:
                    String data[] = (String[])msg.obj;
                    if(data[0].equals("Y")) {
                        if(data[1].equals("000")) {
                            String ts = etCloudACC.getText().toString();
                            String tp =etCloudPWD.getText().toString();
                            Util.setCloudData(SettingActivity.this,ts,tp,"2",ts,ts);
                            Toast.makeText(SettingActivity.this, getApplication().getString(R.string.SettingrOK), Toast.LENGTH_SHORT).show();
                        }
                        else if(data[1].equals("023")){
                            showCloudPasswordType(getString(R.string.info_cloud_pwd_msg4));
                            switch_cloudRecode.setChecked(!(switch_cloudRecode.isChecked()));
                        }else {
                            Toast.makeText(SettingActivity.this, getApplication().getString(R.string.SettingRetry), Toast.LENGTH_SHORT).show();
                            switch_cloudRecode.setChecked(!(switch_cloudRecode.isChecked()));
                        }
                    }else {
                        Toast.makeText(SettingActivity.this, getApplication().getString(R.string.SettingRetry), Toast.LENGTH_SHORT).show();
                        switch_cloudRecode.setChecked(!(switch_cloudRecode.isChecked()));
                    }
                    pbar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    /**
     * Holds an EditText's number between min and max while it is typed, leaving the "--"
     * placeholder and empty text alone. Each replace or setText below fires afterTextChanged again
     * with the new text, so one pass fixes one thing and the next pass checks the result.
     */
    class LightnessTextWatcher implements TextWatcher {
        EditText et;
        int min = 0, max=0;
        /**
         * The second argument is the maximum and the third the minimum, so a watcher built with
         * 100 and 1 allows 1 to 100.
         */
        public LightnessTextWatcher(EditText e,int n,int t){
            this.et = e;
            max =  n;
            min = t;
        }
        public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {

        }

        public void onTextChanged(CharSequence charsequence, int i, int j, int k) {

        }

          @Override
        public void afterTextChanged(Editable text) {
              // The rules apply in order; traced with max 100 and min 1: "-5" loses its leading
              // dash and becomes "5", "5-" loses its inner dash, "150" is above max and becomes
              // "100", "05" loses its leading zero, and "0" is below min and becomes "1". Text
              // that does not parse, such as a lone "-", "--5" or a number too large for an int,
              // throws inside the try and stays as typed.
              String mText = text.toString();
              try{
                  if(!mText.equals("--") && !TextUtils.isEmpty(mText)) {
                      if(mText.length() > 1 && mText.startsWith("-") && mText.indexOf("--") < 0 ) {
                          text.replace(0,1,"");
                      }else if(mText.length() > 1 && mText.indexOf("-") > 0 && mText.indexOf("--") < 0) {
                          int i = mText.indexOf("-");
                          text.replace(i,i+1,"");
                      }else if(!mText.equals("--")  && !TextUtils.isEmpty(mText) && Integer.valueOf(mText.toString()) >= min){
                          if (Integer.valueOf(mText.toString()) > max){
                              this.et.setText(String.valueOf(max));
                          }else {
                              if(mText.length() > 1 && mText.startsWith("0")){
                                  text.replace(0,1,"");
                              }
                          }
                      }else if(!mText.equals("--")){
                          this.et.setText(String.valueOf(min));
                      }
                  }
              }catch (Exception e){}
        }
    }

    /**
     * On Android M and above with coarse location granted, the service starts when the device is
     * below Q or background location is also granted. Below Q without coarse location, coarse
     * location is requested. On Q and above, a missing background permission is requested with
     * code 105; when it is granted and the switch is on, startGPStoDevice is called here too, so a
     * Q device with both permissions reaches it from both blocks. All requests go through
     * Table_Flow.table_Flow, so that activity receives the answers.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    startGPStoDevice();
                    Util.savePhoneGPSSwitch(SettingActivity.this,"Y");
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Code 105 starts the GPS service once the user answers.
                ActivityCompat.requestPermissions(Table_Flow.table_Flow,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},105);
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(Table_Flow.table_Flow,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},105);
            }else {
                if(switchGPS.isChecked()) {
                    startGPStoDevice();
                    Util.savePhoneGPSSwitch(SettingActivity.this, "Y");
                }
            }
        }
    }

    /**
     * Stores Y, so initUI will not show the panel again; then hides the panel and continues with
     * requestPermission.
     */
    private View.OnClickListener permissionsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.saveIsClickGPSPermissions(SettingActivity.this,"Y");
            isShowPermissions = false;
            lLayout.setVisibility(View.GONE);
            requestPermission();
        }
    };

    /**
     * Starts streamTransferService only when Util.isServiceRunning reports false and the device
     * runs Android N or newer. From API 26 it uses startForegroundService, which requires the
     * service to call startForeground soon after it starts. Returns false only when an exception
     * is thrown, so true does not mean a service was started.
     */
    private boolean startGPStoDevice() {
        try {
             boolean isServiceRunning = Util.isServiceRunning(streamTransferService.class,SettingActivity.this);

             if(!isServiceRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                 Intent intent1 = new Intent(SettingActivity.this, streamTransferService.class);
                 if (Build.VERSION.SDK_INT >= 26) {
                     getApplicationContext().startForegroundService(intent1);
                 } else {
                     getApplicationContext().startService(intent1);
                 }
                 Log.i("TAG", "WelcomeActivity onReceive startService");
             } else {
                 Log.i("TAG", "WelcomeActivity onReceive Service no running");
             }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Stops the service only when Util.isServiceRunning reports true on Android N or newer. Like
     * startGPStoDevice, it returns false only when an exception is thrown.
     */
    private boolean stopGPStoDevice() {
        try {

            boolean isServiceRunning = Util.isServiceRunning(streamTransferService.class,SettingActivity.this);

            if(isServiceRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent1 = new Intent(SettingActivity.this, streamTransferService.class);
                getApplicationContext().stopService(intent1);
                Log.i("TAG", "WelcomeActivity onReceive startService");
            } else {
                Log.i("TAG", "WelcomeActivity onReceive Service no running");
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

}

package com.jalviria.vacronmoto;

import android.app.Activity;

/**
 * The query page of the Playback tab (PlayBackActivity.QUERY_TYPE); nothing opens it yet.
 */
public class PlaybackQueryActivity extends Activity {
}

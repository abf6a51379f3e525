/*
 * Detects a horizontal swipe on a LiveActivity view and switches channel when the finger travels
 * at least a quarter of the screen width. Example: with mScreenWidth 1080, a drag of 270 px or
 * more in either direction calls stop(false) and then changeCH(). The activity passed in must be a
 * LiveActivity, or the cast on ACTION_UP throws.
 */
package com.jalviria.vacronmoto;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

class MySlideOnTouchListener implements View.OnTouchListener {
    float downX = -1;
    float upX = -1;
    Activity mActivity = null;
    /**
     * Set only by ACTION_MOVE, so a tap with no move never switches channel. It is reset after
     * each ACTION_UP.
     */
    boolean move = false;

    public MySlideOnTouchListener(Activity mActivity) {
        super();
        this.mActivity = mActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                move = true;
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                //向右
                if (move && upX >= downX + ((LiveActivity) mActivity).mScreenWidth / 4) {
                    ((LiveActivity) mActivity).stop(false);
                    ((LiveActivity) mActivity).changeCH();
                }
                //向左
                else if (move && upX <= downX - ((LiveActivity) mActivity).mScreenWidth / 4) {
                    ((LiveActivity) mActivity).stop(false);
                    ((LiveActivity) mActivity).changeCH();
                }
                move = false;
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so other touch handling on the view still
        // runs.
        return false;
    }

}

/*
 * Runs on a background thread: with flag 0 it gets an IP from Util.getIP, calls Util.webConnect on
 * that host's sdlist.cgi up to three times, and posts the reply to the handler as message 12.
 */
package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class connectToDevice extends Thread{
	String deviceIP = "";
	String ResData = "";
	Handler h = null;
	Context cnt = null;
	int Flag = 1;

	public connectToDevice(Handler h,Context cnt,int Flag){
		this.h = h;
		this.cnt = cnt;
		this.Flag = Flag;
	}

	@Override
	public void run() {
		try {
			// Only flag 0 fetches the SD card list; other flags do nothing
			if(Flag==0){
				deviceIP = Util.getIP(cnt);

				// Stops at the first non-empty reply, otherwise waits 500 ms between tries.
				for(int i=0;i<3;i++){
					if(deviceIP!=null&&!deviceIP.equals("")){
						ResData = Util.webConnect("http://"+deviceIP+"/sdlist.cgi", "80", 120000);
					}
					
					if(ResData!=null&&!ResData.equals("")){
						break;
					}
					Thread.sleep(500);
				}
				
				// Sent even after three failed tries, so obj may be empty or null.
				Message msg = new Message();
				msg.what = 12;
				msg.obj = ResData;
				h.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

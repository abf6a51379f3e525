/*
 * Fetches the list of recordings between a start and an end time from the device's recordlist.cgi
 * over plain HTTP with Basic authentication, parses the JSON "recordlist" into maps and posts them
 * to the caller's Handler as message 1. run() replaces an empty or unreachable address with
 * Util.getIP, then makes up to three attempts through socketConnect, stopping at the first
 * success. It then closes the stored streams and sends message 1 in every case, carrying whatever
 * the last attempt collected. getList returns that same list.
 */
package com.jalviria.vacronmoto;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.jalviria.vacronmoto.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPBListThread extends Thread {

	String strDate = "";
	String strStartDateTime = "";
	String strEndDateTime = "";
	String strIPAddress = "";
	String strStreamPort = "";	
	String strChannel = "";
	String strRecordType = "";
	String strAccount = "";
	String strPassword = "";
	Handler Hand = null;
	String XM_SessionID = "";
	Socket clientSocketQuery = null;
	InputStream is = null;
	OutputStream os = null;
	byte[] cmd = null;
	int len = 0;
	byte[] playBacktempData = null;
	String data = "";
	
	
	ArrayList<HashMap<String, String>> playbackdoc = new ArrayList<HashMap<String, String>>();	
	ArrayList<HashMap<String, String>> playbackdoc2 = new ArrayList<HashMap<String, String>>();		
	ArrayList<String> sortData = new ArrayList<String>();
	Message msg = new Message();
	boolean bIsP2P = false;
	String sUID = "";	
	boolean isRunning = true;
	int connectTimeOut = 2000;	
	ArrayList<HashMap<String, Object>> aryPlayBackDataList = new ArrayList<HashMap<String, Object>>();
	Context context;
	
	public GetPBListThread(String strStartDateTime, String strEndDateTime,
			String strIPAddress, String strStreamPort,	String strChannel,
			String strAccount, String strPassword, Handler handler, Context context) {

		this.strStartDateTime = strStartDateTime;
		this.strEndDateTime = strEndDateTime;
		this.strIPAddress = strIPAddress;
		this.strStreamPort = strStreamPort;
		this.strChannel = strChannel;
		this.strAccount = strAccount;
		this.strPassword = strPassword;
		this.Hand = handler;
		this.context = context;
	}
	
	/**
	 * Closes the input stream, then the output stream, then the socket; an exception stops the
	 * remaining closes silently.
	 */
	public void closeConnect() {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocketQuery != null) {
				clientSocketQuery.close();
				clientSocketQuery = null;
			}
		} catch (Exception e) {

		}
	}
	
	public void run() {
		int k = 0;
		super.run();
		
		if (strIPAddress == null || strIPAddress.equals("")
				|| Util.testConnect(strIPAddress) == false) {
			strIPAddress = Util.getIP(context);
		}

		// At most three attempts; message 1 is posted even when all of them fail.
		while (k < 3) {
			k++;
			if (socketConnect()) {
				break;
			}
		}

		closeConnect();
		msg = new Message();
		msg.what = 1;
		msg.obj = aryPlayBackDataList;
		Hand.sendMessage(msg);
	}
	
	private boolean socketConnect() {
		// 491520 bytes caps both the length of a header line and the size of the body.
		byte[] TEMP = new byte[491520];

		boolean bl_flag = false;
		// Reset on every attempt, so entries from a failed attempt are dropped before a retry.
		aryPlayBackDataList = new ArrayList<HashMap<String, Object>>();
		try {
			// connect() opens and stores one socket that closeConnect later closes; the request
			// itself travels over a second socket opened here, whose streams are local variables.
			if (connect(strIPAddress, Integer.valueOf(strStreamPort))) {
				clientSocketQuery = new Socket();
				clientSocketQuery.connect(new InetSocketAddress(strIPAddress, Integer.valueOf(strStreamPort)), 5000);
				InputStream inStream = clientSocketQuery.getInputStream();
				OutputStream outStream = clientSocketQuery.getOutputStream();

				String UPassword = strAccount + ":" + strPassword;
				// NO_WRAP keeps the Base64 of "account:password" on one line so that it does not
				// break the header.
				UPassword = new String(Base64.encode(UPassword.getBytes(),Base64.NO_WRAP));
				outStream.write(InitRequest(strIPAddress, UPassword, strStartDateTime, strEndDateTime, "9999")); // Write the HTTP request
				// The status line is read and discarded; only an error, end of stream or an empty
				// line (len <= 0) ends the attempt.
				len = SocketRecvLine(inStream, TEMP, 491520);
				if (len <= 0) {
					return false;
				}

				// Header lines run to the blank line; a Content-Length there bounds the body, which
				// is read until it is whole or the stream ends.
				int contentLength = 491520;
				while ((len = SocketRecvLine(inStream, TEMP, 491520)) > 0) {
					String header = new String(TEMP, 0, len);
					if (header.toLowerCase().startsWith("content-length:")) {
						// "Content-Length: 1200" gives 1200, capped at the buffer size; without
						// the header the body is read until the buffer fills or the stream ends.
						contentLength = Math.min(Integer.parseInt(header.substring("content-length:".length()).trim()), 491520);
					}
				}
				if (len < 0) {
					return false;
				}
				Thread.sleep(600);
				int length = 0, read;
				while (length < contentLength && (read = inStream.read(TEMP, length, contentLength - length)) > 0) {
					length += read;
				}
				byte[] MyData = new byte[length];
				System.arraycopy(TEMP, 0, MyData, 0, length);
				len = length;
				if (len > 0) {
					String recvStr = new String(MyData);
					recvStr = Util.replaceBlank(recvStr);
					JSONObject jObject = new JSONObject(recvStr);
					JSONArray ja = jObject.getJSONArray("recordlist");
					HashMap<String, Object> map = null;	
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jj = ja.getJSONObject(i);
						Log.d("Tag",jj.toString());
						map = new HashMap<String, Object>();
						String start = (String)jj.get("start");
						String end = (String)jj.get("end");						
						map.put("START_UTC", Util.UTCdateToDate(start));
						map.put("END_UTC",Util.UTCdateToDate(end));
						map.put("START", Util.UTCdateToDate2(start));
						map.put("END",Util.UTCdateToDate2(end));
						map.put("ID",jj.get("id"));	
						aryPlayBackDataList.add(map);
					}
					// Set only after the whole list has parsed; a JSON or parse exception leaves
					// it false, so run() retries.
					bl_flag = true;
				}				
			}
		} catch (Exception e) {
			Log.d("Tag", String.valueOf(e));
			closeConnect();
		}
		return bl_flag;
	}
	
	/**
	 * Zeroes the whole buffer, then reads one byte at a time. It returns the line length without
	 * CR or LF ("Content-Length: 12\r\n" gives 18), 0 for a blank line, -1 on end of stream or
	 * error, and iBufferMax when no newline fits.
	 */
	private int SocketRecvLine(InputStream is, byte[] TEMP, int iBufferMax) {
		try {
			/* 清理緩沖區 */
			for (int i = 0; i < iBufferMax; i++) {
				TEMP[i] = 0;
			}
			int i = 0;
			while (i < iBufferMax) {
				/*取單個字符*/
				if (is.read(TEMP, i, 1) <= 0)
					return -1;
				if (TEMP[i] == '\n') {
					TEMP[i] = 0;
					return i;
				}
				/* '\r' is not kept; the next byte overwrites it */
				if (TEMP[i] != '\r') {
					i++;
				}
			}
			return i;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private boolean connect(String host, int port) {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocketQuery != null) {
				clientSocketQuery.close();
				clientSocketQuery = null;
			}

			clientSocketQuery = new Socket();
			clientSocketQuery.connect(new InetSocketAddress(host, port), 5000);
			is = clientSocketQuery.getInputStream();
			os = clientSocketQuery.getOutputStream();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The request is copied into an array of at least 500 bytes and all of it is written, so a
	 * 300-byte request is followed by 200 zero bytes after its blank line.
	 */
	private byte[] InitRequest(String Host, String UPassword, String StartTime, String Endtime, String MaxCount) {
		String request = "GET /recordlist.cgi?starttime=" + StartTime + "&endtime=" + Endtime + "&maxcount=" + MaxCount + " HTTP/1.1\r\n";
		request += "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n";
		request += "User-Agent: VacronViewer for Android\r\n";
		request += "Authorization: Basic " + UPassword + "\r\n";
		request += "Host: " + Host + "\r\n";
		request += "Connection: Keep-Alive\r\n\r\n";

		byte[] tempData = request.getBytes();
		byte[] totalData = new byte[Math.max(500, tempData.length)];
		for (int i = 0; i < 500; i++) {
			totalData[i] = 0;
		}

		System.arraycopy(tempData, 0, totalData, 0, tempData.length);

		return totalData;
	}
	
	/**
	 * The field is reassigned on each attempt, so calling this before run() finishes may return an
	 * earlier list.
	 */
	public ArrayList<HashMap<String, Object>> getList() {
		return aryPlayBackDataList;
	}
}

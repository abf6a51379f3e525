/*
 * Pulls a live video stream as an HTTP multipart response over a plain socket, splits it into
 * parts and feeds each video part to a MediaDecoder that draws on the given SurfaceView. run()
 * blocks in runDASHCAM, a state machine that connects, sends the request from InitRequest_DASHCAM,
 * then reads the boundary, part headers and part bodies with SocketRecvLine; on errors it closes
 * the socket and reconnects after two seconds. The decoder is sized from the first usable video
 * part, from its SPS for H.264 or the X-Resolution header for H.265, and the handler gets message
 * 1 once the first frame has been offered. While recording, the loop appends video parts to a raw
 * file from the first key frame on, and stopRecordingToFile muxes that file into MP4.
 */
package com.jalviria.vacronmoto;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.jalviria.vacronmoto.util.Util;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h265.H265TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Although this is a TimerTask, run() does not return until m_running is cleared, so one call owns
 * the socket, decoder and recording file for the whole session.
 */
public class GetVideoThread_HW extends TimerTask {
	private static final String TXSERVICE_VERSION = "V100";
	private static final String TXSERVICE_TAG = "3GTX";
	private static final int TXVideo_H264_PVOP = 3;
	private static final int  TXService_Type_AppLogin = 0x02;
	private static final int TXSERVICE_SMALL_TXTSIZ = 32;
	private static final int TXSERVICE_LARGE_TXTSIZ = 64;
	
	private  MediaDecoder mDecoder= null;
	private  SurfaceView mSurfaceView = null;
	/**
	 * Volatile so that SetRunning from another thread is seen by the loop; a 401 reply also clears
	 * it, which ends the session with no retry.
	 */
	private volatile boolean m_running = true;
	
	private final  int FIND_00dcH264_01dcH264 = 0x02;
	private final  int RECONNECT=100;
	private final  int FIND_FRAME_LEN = 0x65;
	
	final int FIND_HEADER = 0xC9;
	final int FIND_DATA = 0xCA;
	
	final int FIND_IPCAM_BOUNDARY_STR = 0x12D;
	final int FIND_IPCAM_BOUNDARY = 0x12E;
	final int FIND_IPCAM_FRAME_SIZE = 0x12F;
	final int FIND_IPCAM_FRAME = 0x130;
	final int FIND_NVR_BOUNDARY_STR = 0x191;
	final int FIND_NVR_BOUNDARY = 0x192;
	final int FIND_NVR_FRAME_SIZE = 0x193;
	final int FIND_NVR_FRAME = 0x194;
	
	/**
	 * Overwritten with FIND_NVR_BOUNDARY_STR on every connect before the switch runs; any value
	 * without its own case, such as RECONNECT, falls to the default branch, which closes the
	 * socket.
	 */
	private int state = FIND_00dcH264_01dcH264;
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	
	private int outputWidth = 0;
	private int outputHeight = 0;
	private int frameResolution = 0;
	private String sServerIP = "";
	private String sServerAccount = "";
	private String sServerPassword = "";
	private int iChannel = 0;
	private int iServerPort = 0;
	private boolean bIsOutputImageData = false;
	private LiveActivity liveActivity = null;
	private boolean bIsStarted = false;
	
	private String Base64AccPass = "";
	
	private boolean isRecording = false;
	private boolean isH265 = false;
	private String h264FileName = "";
	private FileOutputStream fos = null;
	/**
	 * Recording writes nothing until a key frame has been seen, so the raw file starts with a
	 * decodable frame.
	 */
	boolean haveIFrame = false;

	Handler handler;
	public boolean isbIsOutputImageData() {
		return bIsOutputImageData;
	}

	public void setbIsOutputImageData(boolean bIsOutputImageData) {
		this.bIsOutputImageData = bIsOutputImageData;
	}
	public GetVideoThread_HW(LiveActivity context, int iChannel,String sServerIP,int iServerPort,String sServerAccount,String sServerPassword, String Base64AccPass,SurfaceView dSurfaceView,Handler h){
		super();
		this.sServerIP = sServerIP;
		this.sServerAccount = sServerAccount;
		this.sServerPassword = sServerPassword;
		this.iChannel = iChannel;
		this.iServerPort = iServerPort;
		
		this.liveActivity = context;
		this.Base64AccPass = Base64AccPass;
		this.mSurfaceView = dSurfaceView;
		
		handler = h;
		
		// Created with zero size; the real dimensions are passed to createDecoder or
		// createDecoderH265 once the stream reveals them.
		mDecoder = new MediaDecoder(dSurfaceView.getHolder(), 0, 0);
		
	}
	
	/**
	 * Takes effect only between loop steps; a blocking read keeps the thread until data arrives,
	 * the stream ends or the socket is closed.
	 */
	public void SetRunning(boolean bRunning){
		m_running = bRunning;
	}
	@Override
	public void run() {
		runDASHCAM(iServerPort,iChannel,Base64AccPass);


	}
	private void CloseConnection(){
		try {
			if(is != null){
				is.close();
				is = null;
			}
			if(os != null){
				os.close();
				os = null;
			}
			if(clientSocket != null){
				clientSocket.close();
				clientSocket = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();

		}
	}




	/**
	 * The buffers live for the whole session; m_pVideoData starts at 0x20000 = 131072 bytes, grows
	 * on demand and never shrinks.
	 */
	private void runDASHCAM(int iServerPort,int iIndexRecordCh,String Base64AccPass){
		int iVideoLen = 0x20000;
		int threadState = 0;
		byte[] m_pVideoData = new byte[iVideoLen];
		byte[] m_Header = new byte[1024];
		byte[] m_byStrArray = new byte[5];
		// Compared with the first five bytes of each video part: an Annex B start code followed by
		// an H.264 SPS header byte, or by the H.265 VPS header byte in the next array.
		byte[] m_byGetDataStr = { 0x00,0x00,0X00,0X01,0X67 };
		byte[] m_byHvcGetDataStr= { 0x00,0x00,0X00,0X01,0X40 };

		String m_sbufFindString = "";
		String strVideoResolution = "640*320";
		int iIsVideo = 0;
		int iSocketReceiveSize = -1;
		int iReceiveByte = 0;
		int iServerVideoWidth = 0;
		int iServerVideoHeight = 0;
		boolean isDecoderStarted = false;
		// Stays true from decoder creation until the first frame has been offered.
		boolean firstDecoder = true;
		while (m_running) {
			try // Control the thread
			{
				if (clientSocket == null) {
					if (sServerIP==null||(sServerIP.equals("")||sServerIP.equals("0.0.0.0"))) {
						if(sServerIP==null || ((sServerIP.equals("")) || (Util.testConnect(sServerIP))==false))
						{
							sServerIP = Util.getIP(liveActivity);
						}
						Thread.sleep(100);
						continue;
					}
					// Reset on every connect, so after a reconnect the header is parsed afresh and
					// the decoder is set up again from the new stream's first video part.
					state = FIND_NVR_BOUNDARY_STR;
					m_sbufFindString = "";
					isDecoderStarted = false;
					threadState = 0;
					clientSocket = new Socket();
					// The connect times out after 3 seconds, but no read timeout is set, so a
					// silent server leaves the thread blocked in read.
					clientSocket.connect(new InetSocketAddress(sServerIP, iServerPort), 3000);
					
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					byte[] sInitData = InitRequest_DASHCAM(iIndexRecordCh,sServerIP, Base64AccPass, 1);
					os.write(sInitData);
				}
				switch (state) {
				// read the response header until the multipart boundary is known
				case FIND_NVR_BOUNDARY_STR: {
					// Lines without "boundary=" are skipped and the state stays; an empty line
					// returns 0 and is skipped too.
					iSocketReceiveSize = SocketRecvLine(is, m_Header, 1024);
					if (iSocketReceiveSize > 0) {
						String sResult = new String(m_Header);
						int iStartStringIndex = sResult.indexOf("boundary=");
						if (sResult.indexOf("HTTP/1.1 401 Unauthorized") >= 0) {
							state = RECONNECT;
							m_running = false;
							break;
						}

						if (iStartStringIndex >= 0) {
							iStartStringIndex += "boundary=".length();
							m_sbufFindString = sResult.substring(iStartStringIndex);
							if (m_sbufFindString.length() > 0) {
								state = FIND_NVR_BOUNDARY;
							} else
								state = RECONNECT;
						}
					} else if (iSocketReceiveSize < 0) {
						state = RECONNECT;
					}
					break;
				}
				// Skips lines until one contains the boundary, which marks the start of the next
				// part.
				case FIND_NVR_BOUNDARY: {
					iSocketReceiveSize = SocketRecvLine(is, m_Header, 1024);
					if (iSocketReceiveSize > 0) {
						String sResult = new String(m_Header);
						if (sResult.indexOf(m_sbufFindString) >= 0)
							state = FIND_NVR_FRAME_SIZE;
					} else if (iSocketReceiveSize < 0)
						state = RECONNECT;

					break;

				}
				// read the header lines of one part
				case FIND_NVR_FRAME_SIZE: {
					// Reads header lines up to the empty line. For example "Content-Type:
					// video/h264", "Content-Length: 4096" and a blank line give iIsVideo 1,
					// iReceiveByte 4096 and state FIND_NVR_FRAME. A lost connection returns -1
					// here too; the next read in the following state detects it and switches to
					// RECONNECT.
					iReceiveByte = 0;
					iIsVideo = 0;
					while (true) {
						iSocketReceiveSize = SocketRecvLine(is, m_Header, 1024);
						if (iSocketReceiveSize <= 0) {
							// end of the part header
							if (iReceiveByte <= 0)
								state = FIND_NVR_BOUNDARY;
							else
								state = FIND_NVR_FRAME;
							break;
						}

						String strInfo = new String(m_Header).substring(0, iSocketReceiveSize);
						int iStartStringIndex;

						if (strInfo.indexOf("Content-Type: ") >= 0
								&& (strInfo.indexOf("image") >= 0 || strInfo.indexOf("video") >= 0)) {
							// Once set, isH265 is never cleared, not even on reconnect; it selects
							// both the decoder and the MP4 track type.
							if (strInfo.indexOf("Content-Type: ") >= 0 && strInfo.indexOf("h265") >= 0 && !isH265) {
								isH265 = true;
							}
							iIsVideo = 1;
						}
						else if (strInfo.indexOf("audio") < 0 && strInfo.indexOf("Bitrate:") < 0
								&& strInfo.indexOf("X-Resolution: ") >= 0 && !isDecoderStarted) {
							iStartStringIndex = strInfo.indexOf("X-Resolution: ");
							iStartStringIndex += "X-Resolution: ".length();
							strVideoResolution = strInfo.substring(iStartStringIndex).trim();
						}

						if (strInfo.indexOf("SampleRate: ") >= 0) {
							iStartStringIndex = strInfo.indexOf("SampleRate: ");
							if (iStartStringIndex >= 0) {
								iStartStringIndex += "SampleRate: ".length();
								// audio is not played, the value is only parsed
								Integer.parseInt(strInfo.substring(iStartStringIndex).trim());
							}
						}

						iStartStringIndex = strInfo.indexOf("Content-Length: ");
						if (iStartStringIndex >= 0) {
							iStartStringIndex += "Content-Length: ".length();
							// A non-numeric length throws, and the outer catch drops the
							// connection.
							iReceiveByte = Integer.parseInt(strInfo.substring(iStartStringIndex).trim());
						}
					}
					break;

				}
				// read the part body and decode it
				case FIND_NVR_FRAME: {
					int iReceiveHeaderSize = iReceiveByte;
					int iReceiveTotal = 0;
					while (iReceiveHeaderSize > 0 && iSocketReceiveSize >= 0) {
						// grow the buffer only as the frame data actually arrives
						if (iReceiveTotal >= iVideoLen) {
							int iNewLen = (int) Math.min((long) iVideoLen * 2, iReceiveByte);
							m_pVideoData = Arrays.copyOf(m_pVideoData, iNewLen);
							iVideoLen = iNewLen;
						}
						int iReadSize = Math.min(iReceiveHeaderSize, iVideoLen - iReceiveTotal);
						// read may return fewer bytes than requested, so the loop repeats; a -1
						// ends the loop and leads to RECONNECT below.
						iSocketReceiveSize = is.read(m_pVideoData, iReceiveTotal, iReadSize);
						iReceiveHeaderSize -= iSocketReceiveSize;
						iReceiveTotal += iSocketReceiveSize;
					}

					if (iSocketReceiveSize < 0) {
						state = RECONNECT;
						break;
					}

					// Only complete parts are used; a part with Content-Length 0 is not decoded.
					if (iReceiveTotal > 0 && iReceiveTotal == iReceiveByte) {
						if (iIsVideo != 0) {
							for(int  iCount=0;iCount<5;iCount++)
							{
								m_byStrArray[iCount]=m_pVideoData[iCount];
							}

							// threadState becomes 1 at the first part that begins with an SPS or
							// VPS and stays 1 for the connection, so nothing is decoded before
							// that part.
							if(Arrays.equals(m_byGetDataStr, m_byStrArray)||Arrays.equals(m_byHvcGetDataStr, m_byStrArray))
							{
								threadState =1;
							}

							if (isDecoderStarted == false) {
								if(isH265==true)
								{
									try {
										// A malformed resolution forces RECONNECT; continue
										// returns to the top of the loop, where the default branch
										// closes the socket.
										String[] results = strVideoResolution.split("\\*");
										iServerVideoWidth = Integer.valueOf(results[0]);
										iServerVideoHeight =Integer.valueOf(results[1]);
									} catch (Exception e) {
										state = RECONNECT;
										continue;
									}
								}else
								{
									ByteBuffer buff0 = H264Utils.nextNALUnit(ByteBuffer
											.wrap(m_pVideoData));

									if (buff0 != null && NALUnit.read(buff0).type == NALUnitType.SPS) {
										SeqParameterSet set = SeqParameterSet.read(buff0);
										// Sizes are counted in 16-pixel macroblocks without
										// cropping: pic_width_in_mbs_minus1 = 119 gives (119+1)<<4
										// = 1920, and a height value of 67 gives 1088.
										iServerVideoWidth = (set.pic_width_in_mbs_minus1 + 1) << 4;
										iServerVideoHeight =  (set.pic_height_in_map_units_minus1 + 1) << 4;

										if (iServerVideoWidth == 0
												|| iServerVideoHeight == 0) {
											state = RECONNECT;
											continue;
										}
									}
								}
								if (iServerVideoWidth > 0
										&& iServerVideoHeight > 0) {
									try {
										if(isH265==true)
										{
											mDecoder.createDecoderH265(iServerVideoWidth,iServerVideoHeight);
										}else
										{
											mDecoder.createDecoder(iServerVideoWidth, iServerVideoHeight);
										}
										bIsStarted = true;
										firstDecoder = true;
										// wait for the decoder to be ready
										Thread.sleep(1500);
									} finally {
										// The decoder is marked as started even if creation
										// throws; the exception reaches the outer catch, and the
										// reconnect clears the flag so creation is tried again.
										isDecoderStarted = true;
									}
								}
							}
						}

						if (iIsVideo != 0 && threadState == 1 && isDecoderStarted)
						{
							if(m_running)
							{
								if(firstDecoder == true) {
									// The first frame is offered up to 10000 times until doDecode
									// returns true; message 1 is sent to the handler whether or
									// not any attempt succeeded.
									for (int i = 0; i < 10000; i++) {
										if (mDecoder.doDecode(m_pVideoData, iReceiveTotal) == true) {
											break;
										}
									}
									Message msg = new Message();
									msg.what =1;
									handler.sendMessage(msg);
									firstDecoder = false;
								}else
								{
									mDecoder.doDecode(m_pVideoData, iReceiveTotal);
								}
								if(isRecording)
								{
									if(haveIFrame)
									{
										writeToH264File(m_pVideoData,iReceiveTotal);
									}else
									{
										// An H.265 key frame comes with its VPS in front.
										if(isH265 ? Arrays.equals(m_byHvcGetDataStr, m_byStrArray) : H264Utils.idrSlice(ByteBuffer
												.wrap(m_pVideoData)))
										{
											writeToH264File(m_pVideoData,iReceiveTotal);
											haveIFrame = true;
										}
									}
								}
							}
						}
					}

					// After every part, whether video, audio or incomplete, the loop looks for the
					// next boundary.
					state = FIND_NVR_BOUNDARY;
					break;

				}
				// CloseConnection sets clientSocket to null, so the next pass through the loop
				// reconnects after this 2-second pause.
				default: {
					CloseConnection();
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				}			
			} catch (Exception e) {
				e.printStackTrace();
				CloseConnection();
				try {
					Thread.sleep(2000);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		// Runs only after m_running turns false; the decoder is released and mDecoder becomes
		// null.
		if(mDecoder !=  null)
		{
		mDecoder.release();
		mDecoder = null;
		}
		CloseConnection();
	}

/**
 * Builds a raw HTTP GET whose Authorization header uses the already-encoded credentials as given.
 * For example, channel 2 with iSubStream 1 requests "/videocif2.m4v", while iSubStream 0 requests
 * "/video2.m4v".
 */
public static byte[] InitRequest_DASHCAM(int iChannelIndex, String serverIP,	String Base64AccPass, int iSubStream) {
	String strSend = "";
	switch(iSubStream)
	{
	
	case 1:
		 {
			
			strSend = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
				"GET /videocif", iChannelIndex, ".m4v?t=1341462333 HTTP/1.1\r\n",
				"Authorization: Basic ", Base64AccPass, "\r\n",
				"User-Agent: VacronViewer for Android\r\n", "Accept: */*\r\n",
				"Range: bytes=0-\r\n", "Host: ", serverIP, "\r\n",
				"Connection: close\r\n", "\r\n");
		}
		 break;
	case 0:
		{
			strSend = String
					.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
							"GET /video", iChannelIndex,
							".m4v?t=1341462333 HTTP/1.1\r\n",
							"Authorization: Basic ", Base64AccPass, "\r\n",
							"User-Agent: VacronViewer for Android\r\n",
							"Accept: */*\r\n", "Range: bytes=0-\r\n",
							"Host: ", serverIP, "\r\n",
							"Connection: close\r\n", "\r\n");
		}
		break;
	
	}
	// The request is zero-padded to at least 500 bytes. An iSubStream other than 0 or 1 leaves
	// strSend empty and sends only zeros.
	byte[] byRequestStr = new byte[Math.max(500, strSend.getBytes().length)];

	for (int iCount = 0; iCount < 500; iCount++) {
		byRequestStr[iCount] = 0;
	}

	// The text is encoded with the platform default charset; a 180-byte request fills the first
	// 180 bytes, and the other 320 stay zero.
	System.arraycopy(strSend.getBytes(), 0, byRequestStr, 0, strSend
			.getBytes().length);

	return byRequestStr;
}

/**
 * Reads one byte at a time and returns the line length without CR or LF, 0 for an empty line, -1
 * at end of stream or on an error, and iBufferMax when no LF arrives in time; the remainder then
 * comes back as the next line. For example, "OK\r\n" stores 'O' and 'K', writes CR at index 2
 * without advancing, then LF replaces it with 0 and 2 is returned.
 */
private int  SocketRecvLine(InputStream is, byte[] pIBuffer, int iBufferMax) {
	int i = 0;

	for (int iCount = 0; iCount < iBufferMax; iCount++) {
		pIBuffer[iCount] = 0;
	}

	while (i < iBufferMax) {
		try
		{
		if (is.read(pIBuffer, i, 1) <= 0) 
			return -1;
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		if (pIBuffer[i] == 0x0a) // end of line
		{
			pIBuffer[i] = 0; // set NULL to pIBuffer.

			return i;
		}
		// a carriage return is overwritten by the next byte
		if (pIBuffer[i] != 0x0d)
			i++;
	} // while()

	return i; // Buffer full
} // End of SocketRecvLine()

/**
 * The file name is the current time plus the 1-based channel, so iChannel 0 gives
 * "<time>_ch1_L.h264"; the base name is kept in h264FileName for stopRecordingToFile. If a file is
 * already open, it and its name are kept, and the result is still true.
 */
public boolean startRecordingToFile() {
	boolean bResult = false;
	try {
		File dir = GetPlayBackThread.videosDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String sFileName = String.format("%s_ch%d_L.h264", format.format(calendar.getTime()), iChannel + 1);
		File file = new File(dir, sFileName);
		createH264File(String.format("%s_ch%d_L", format.format(calendar.getTime()), iChannel + 1), file);
		// Nothing is recorded when the file could not be opened.
		isRecording = fos != null;
		bResult = isRecording;
	} catch (Exception e) {
		e.printStackTrace();
	}
	return bResult;
}

/**
 * When nothing was recorded, no raw file exists, saveToMP4 returns false and nothing is deleted.
 */
public void stopRecordingToFile() {
	try {
		// saveToMP4 closes the raw file before muxing. isRecording is cleared even if conversion
		// fails; the raw file is then kept.
		haveIFrame = false;
		if (saveToMP4(h264FileName + ".h264", h264FileName + ".mp4")) {
			File dir = GetPlayBackThread.videosDir();
			new File(dir, h264FileName + ".h264").delete();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	isRecording = false;
	haveIFrame = false;
}

public boolean isRecording() {
	return isRecording;
}

/**
 * Opens a file only when none is open; if opening fails, fos stays null and startRecordingToFile
 * returns false.
 */
private void createH264File(String h264FileName, File file) {
	if (fos == null) {
		this.h264FileName = h264FileName;
		Log.i("TAG", "Create H264 File:" + this.h264FileName + ".h264");
		try {
			if (fos != null) {
				fos.close();
				fos = null;
			}
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/**
 * Closes the raw stream first so that every written byte is on disk before the track parser reads
 * it; the track type follows isH265 at the time of the stop. Returns true only after the MP4 has
 * been written and the raw file deleted.
 */
private boolean saveToMP4(String sH264Name, String sMp4Name) {
	try {
		if (fos != null) {
			fos.flush();
			fos.close();
			fos = null;
		}
		File dir = GetPlayBackThread.videosDir();
		File h264File = new File(dir, sH264Name);
		File mp4File = new File(dir, sMp4Name);
		if (h264File.exists()) {
			try (FileDataSourceImpl dataSource = new FileDataSourceImpl(h264File)) {
				Movie movie = new Movie();
				movie.addTrack(isH265 ? new H265TrackImpl(dataSource) : new H264TrackImpl(dataSource));
				Container container = new DefaultMp4Builder().build(movie);
				try (FileOutputStream stream = new FileOutputStream(mp4File)) {
					container.writeContainer(stream.getChannel());
				}
			}
			h264File.delete();
			Log.i("TAG", "saveToMP4 Success!!");
			return true;
		} else {
			Log.i("TAG", "saveToMP4 filename:" + sH264Name + " Not Found!!");
		}
	} catch (Exception e) {
		e.printStackTrace();
		Log.e("TAG", "saveToMP4:" + e.getMessage());
	}
	return false;
}

/**
 * Flushes after every part, so the raw file is complete up to the last part written; a write error
 * is logged and recording goes on.
 */
private void writeToH264File(byte[] data, int iLength) {
	try {
		if (fos != null) {
			fos.write(data, 0, iLength);
			fos.flush();
		}
	} catch (Exception e) {
		e.printStackTrace();
		Log.e("TAG", "writeToH264File:" + e.getMessage());
	}
}
}

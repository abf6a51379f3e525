package com.jalviria.vacronmoto;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decodes H.264 or H.265 frames straight onto the holder's surface. createDecoder or
 * createDecoderH265 must run before decoding; until then the decode methods return early.
 */
public class MediaDecoder
{
	private MediaCodec mCodec = null;
	private MediaFormat mFormat = null;
	private Surface mSurface = null;
	private SurfaceHolder holder = null;
	
	private ByteBuffer[] mCodecInputBuffers = null;
	private ByteBuffer[] mCodecOutputBuffers = null;
	private MediaCodec.BufferInfo mInfo = null;
	private byte[] outData = null;
	private int sWidth = 0, sHeight = 0, vWidth = 0, vHeight = 0;
	
	/**
	 * 建構子-SurfaceView
	 */
	public MediaDecoder(SurfaceHolder holder, int sWidth, int sHeight)
	{
		this.holder = holder;
		mSurface = holder.getSurface();
		this.holder.setSizeFromLayout();
		this.sWidth = sWidth;
		this.sHeight = sHeight;
	}
	

	/**
	 * The playback activity argument is not used.
	 */
	public MediaDecoder(SurfaceHolder holder, PlayBackVideoActivity playbackActivity, int sWidth, int sHeight)
	{
		this.holder = holder;
		mSurface = holder.getSurface();
		this.holder.setSizeFromLayout();
		this.sWidth = sWidth;
		this.sHeight = sHeight;
	}
	
	/**
	 * 設定 Decoder
	 *
	 * @param vWidth  視訊寬
	 * @param vHeight 視訊高
	 */
	public void createDecoder(int vWidth, int vHeight)
	{

		this.vWidth = vWidth;
		this.vHeight = vHeight;
		Log.i("TAG", "createDecoder-- sWidth:" + sWidth + ",sHeight:" + sHeight);
		Log.i("TAG", "createDecoder-- vWidth:" + this.vWidth + ",vHeight:" + this.vHeight);
		try
		{
			mCodec = MediaCodec.createDecoderByType("video/avc");
			mFormat = MediaFormat.createVideoFormat("video/avc", vWidth, vHeight);
			mInfo = new MediaCodec.BufferInfo();
			// Configuring with a surface sends decoded frames to it; releaseOutputBuffer with true
			// renders them.
			mCodec.configure(mFormat, mSurface, null, 0);

			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT); // 設定畫面縮放設定
			mCodec.start();
		}
		catch (Exception err)
		{
			err.printStackTrace();
			// A codec that could not start is let go, so decode calls return early.
			release();
		}
	}

	public void createDecoderH265(int vWidth, int vHeight)
	{
		this.vWidth = vWidth;
		this.vHeight = vHeight;
		try
		{
			mCodec = MediaCodec.createDecoderByType("video/hevc");
			mFormat = MediaFormat.createVideoFormat("video/hevc", vWidth, vHeight);
			mInfo = new MediaCodec.BufferInfo();
			mCodec.configure(mFormat, mSurface, null, 0);
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT); // 設定畫面縮放設定
			mCodec.start();
		}
		catch (Exception err)
		{
			err.printStackTrace();
			// A codec that could not start is let go, so decode calls return early.
			release();
		}
	}

	public int doDecode2(byte[] frame, int length)
	{
		int iOutputIndex = -1;
		try {
			if (mCodec == null) {
				Log.i("TAG", "mCodec is null");
			} else {
				mCodecInputBuffers = mCodec.getInputBuffers();
				// The timeout is in microseconds: 10 * 1000 means 10 ms. Returns 0 when a frame
				// was rendered, 1 when none was, and -1 on an exception. An empty frame takes no
				// input buffer, since it would not be queued back.
				int inputIndex = length > 0 ? mCodec.dequeueInputBuffer(10 * 1000) : -1;
				if (inputIndex >= 0) {
					ByteBuffer buffer = mCodecInputBuffers[inputIndex];
					((Buffer) buffer).clear();
					// Only the frame's length bytes are copied; they must fit the input buffer's
					// capacity, or put throws.
					buffer.put(frame, 0, length);
					if (length > 0) {
						mCodec.queueInputBuffer(inputIndex, 0, length, System.currentTimeMillis(), 0);
					}
					iOutputIndex = mCodec.dequeueOutputBuffer(mInfo, 10 * 1000);
				}
				// A second attempt runs when no output came back or no input buffer was free. At
				// most one frame is rendered per call.
				if (iOutputIndex < 0)
					iOutputIndex = mCodec.dequeueOutputBuffer(mInfo, 10 * 1000);
				if (iOutputIndex >= 0) {
					mCodec.releaseOutputBuffer(iOutputIndex, true);
					return 0;
				}
			}
			return 1;
		}
		catch (Exception e)
		{
			Log.d("TAG","doDecode" + e.toString());
			return -1;
		}
	}
	/**
	 * 執行解析並畫繪SurfaceView
	 *
	 * @param buf    影像 buffer
	 * @param length 長度
	 */
	public boolean doDecode(byte[] buf, int length)
	{
		if (mCodec == null)
		{
			Log.i("TAG", "mCodec is null");
			return false;
		}
		mCodecInputBuffers = mCodec.getInputBuffers();
		int iOutputIndex = -1;
		// An empty frame takes no input buffer, since it would not be queued back.
		int inputIndex = length > 0 ? mCodec.dequeueInputBuffer(10 * 1000) : -1;
		if (inputIndex >= 0)
		{
			ByteBuffer buffer = mCodecInputBuffers[inputIndex];
			((Buffer) buffer).clear();
			// An overflow here is not caught and reaches the caller.
			buffer.put(buf, 0, length);
			if (length > 0)
			{
				mCodec.queueInputBuffer(inputIndex, 0, length, System.currentTimeMillis(), 0);
			}
			iOutputIndex = mCodec.dequeueOutputBuffer(mInfo, 10 * 1000);
		}
		if (iOutputIndex < 0)
			iOutputIndex = mCodec.dequeueOutputBuffer(mInfo, 10 * 1000);
		if (iOutputIndex >= 0)
		{
			mCodec.releaseOutputBuffer(iOutputIndex, true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * 抓圖
	 *
	 * @return byte[]
	 */
	public byte[] captureImage()
	{
		// Always returns null.
		outData = null;
		return null;
	}
	
	/**
	 * 釋放 Codec 資源
	 */
	public void release()
	{
		if (mCodec != null)
		{
			try
			{
				// Stop comes before release. Errors are ignored, release runs even when stop
				// fails, and mCodec is cleared so later decode calls return early.
				mCodec.stop();
			}
			catch (Exception err) { }
			try
			{
				mCodec.release();
			}
			catch (Exception err) { }
			mCodec = null;
		}
	}
}

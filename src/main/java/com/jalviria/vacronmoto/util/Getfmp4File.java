/*
 * Downloads one file from a device with a hand-built HTTP GET over a raw socket, saves it to a
 * fixed file in the app's external temp directory and reports progress to a Handler. getfmp4File
 * builds the request with InitRequest_NVRTI, checks the status line and skips header lines with
 * SocketRecvLine, then copies the body to disk in 5000-byte reads. The socket, streams, output
 * file and byte counters are kept in fields so the finally block can close whatever was opened.
 * stop() may be called from another thread to end the copy loop after the read in progress.
 */
package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

public class Getfmp4File {
    byte[] buf = new byte[5120];
    int len = 0, read = 0;
    byte[] lineData = new byte[256];
    String rtnValue = "", strTmp = "";
    FileOutputStream fileoutputstream = null;
    Socket s = null;
    InputStream is = null;
    OutputStream os = null;
    int fileSize = 0;
    String dstFileName = "";
    boolean isDownloadType = false;
    /**
     * Volatile so that a stop() from another thread is seen by the copy loop; it is checked after
     * each read, so stopping can wait up to the 5-second read timeout.
     */
    volatile boolean running;
    boolean isBigStream = false;

    Context cnt;

    String IP;
    String filename;
    String port;
    Handler MsgHandlerDown;
    /**
     * Expected byte count from the caller; it replaces any parsed Content-Length and serves both
     * as the stop limit for big streams and as the base for progress percentages.
     */
    int fileLength = 0;

    public Getfmp4File(String IPaddress, String port, String fileName, Context cnt, boolean isDownloadFile,
                       boolean isBigStream, Handler MsgHandlerDown, int fileLength) {
        super();
        this.cnt = cnt;
        this.isDownloadType = isDownloadFile;
        this.isBigStream = isBigStream;
        this.IP = IPaddress;
        this.filename = fileName;
        this.port = port;
        this.MsgHandlerDown = MsgHandlerDown;
        this.fileLength = fileLength;
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Zero-fills the buffer, then reads one byte at a time until '\n', letting the next byte
     * overwrite any '\r', and returns the line length, or -1 on end of stream or error. For
     * "HTTP/1.1 200 OK\r\n" it stores 15 bytes and returns 15; a line that fills bufferSize
     * returns bufferSize and leaves the rest of that line unread.
     */
    private static int SocketRecvLine(InputStream is, byte[] lineBuffer, int bufferSize) {
        Arrays.fill(lineBuffer, 0, bufferSize, (byte) 0);

        int index = 0;

        while (index < bufferSize) {
            try {
                int returnCode = is.read(lineBuffer, index, 1);

                if (returnCode <= 0) {
                    index = -1;
                    break;
                }
                else if (lineBuffer[index] == '\n') {
                    lineBuffer[index] = 0;
                    break;
                }
                else if (lineBuffer[index] == '\r') {
                    // a carriage return is overwritten by the next byte read
                }
                else {
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                index = -1;
                break;
            }
        }

        return index;
    }

    /**
     * The request is zero-padded to at least 500 bytes, and all of them are sent.
     */
    private static byte[] InitRequest_NVRTI(String IP, String Authorization, String filename, boolean isBigStream) {
        byte[] request;
        String origin;

        // Big streams use the sdget.cgi path under mmc/dcim/ and other files use downfile.ts; both
        // ask for the whole file from byte 0 and for the connection to close after the reply.
        if (isBigStream) {
            origin = "GET /sdget.cgi?fn=mmc/dcim/"
                    + filename
                    + " HTTP/1.1\r\nAuthorization: Basic "
                    + Authorization
                    + "\r\nUser-Agent: VacronMOTO for Android\r\nAccept: */*\r\nRange: bytes=0-\r\nHost: "
                    + IP
                    + "\r\nConnection: close\r\n\r\n";
        }
        else {
            origin = "GET /downfile.ts?fn="
                    + filename
                    + " HTTP/1.1\r\nAuthorization: Basic "
                    + Authorization
                    + "\r\nUser-Agent: VacronMOTO for Android\r\nAccept: */*\r\nRange: bytes=0-\r\nHost: "
                    + IP
                    + "\r\nConnection: close\r\n\r\n";

        }

        request = new byte[Math.max(500, origin.getBytes().length)];
        for (int i = 0; i < 500; i++)
            request[i] = 0;
        System.arraycopy(origin.getBytes(), 0, request, 0, origin.getBytes().length);
        return request;
    }

    public String getfmp4File() {
        // The download flag picks between two fixed file names, so each call replaces the previous
        // file of the same kind; the old file is deleted before connecting.
        if (isDownloadType)
            dstFileName = Util.getExternalStorageTmpPath(cnt, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronMOTO_dn.fmp4";
        else
            dstFileName = Util.getExternalStorageTmpPath(cnt, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronMOTO_tmp.fmp4";

        boolean isFirstTime = true;

        try {
            File tempFile = new File(dstFileName);
            tempFile.delete();

            s = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(this.IP, (Integer.parseInt(this.port)));

            // Both the connect and every later read time out after 5 seconds; a timeout throws
            // into the catch below and leaves the return value empty.
            s.connect(sockaddr, 5000);

            s.setSoTimeout(5000);
            is = s.getInputStream();
            os = s.getOutputStream();
            // NO_WRAP keeps the Base64 credentials on one line, because a line break would end the
            // Authorization header early.
            byte[] enc = Base64.encode((Util.ACCOUNT + ":" + Util.PASSWORD).getBytes(), Base64.NO_WRAP);
            String ret = new String(enc);
            byte[] request;

            request = InitRequest_NVRTI(this.IP, ret, this.filename, isBigStream);

            os.write(request);
            os.flush();

            len = SocketRecvLine(is, lineData, lineData.length);
            // If the status check fails, nothing is written and no path is returned.
            if (len > 0) {
                strTmp = new String(lineData).substring(0, len);
                if (strTmp.indexOf("200 OK") >= 0) {
                    // two header lines are skipped; the third may carry the content length
                    len = SocketRecvLine(is, lineData, lineData.length);
                    // If any of these header reads returns -1, substring throws and the method
                    // ends through the catch with an empty result.
                    strTmp = new String(lineData).substring(0, len);
                    len = SocketRecvLine(is, lineData, lineData.length);
                    strTmp = new String(lineData).substring(0, len);

                    len = SocketRecvLine(is, lineData, lineData.length);
                    strTmp = new String(lineData).substring(0, len);
                    // Big streams read one more header line after the third, so the body starts
                    // after four lines following the status line instead of three.
                    if (isBigStream) {
                        if (len > 0) {
                            if (strTmp.indexOf("Contetnt-Length") >= 0 || strTmp.indexOf("Content-Length") >= 0) {
                                fileSize = Integer.parseInt(strTmp.split(":")[1].trim());
                            }
                        }

                        len = SocketRecvLine(is, lineData, lineData.length);
                        strTmp = new String(lineData).substring(0, len);
                    }
                }
                else {
                    Log.i("TAG", "001 200 OK not match , " + isDownloadType);
                    return rtnValue;
                }
            }
            else {
                Log.i("TAG", "002 len < 0 , " + isDownloadType);
                return rtnValue;
            }

            // The constructor's fileLength overrides the Content-Length parsed above, so a big
            // stream is saved only when the caller passed a positive length; otherwise nothing is
            // written and an empty string is returned.
            fileSize = fileLength;

            if (fileSize > 0 || !isBigStream) {
                fileoutputstream = new FileOutputStream(dstFileName);
                buf = new byte[5000];

                while (true) {
                    len = is.read(buf);
                    // A big stream stops once read reaches fileSize, and other downloads run until
                    // end of stream. Since read is a field that is never reset, a second call on
                    // the same object counts on from the first.
                    if (len < 0 || (read >= fileSize && isBigStream) || !running)
                        break;
                    fileoutputstream.write(buf, 0, len);
                    read += len;

                    double value = read;
                    value = value * 100 / fileSize;


                    // Worked example with fileSize 1000: read 940 gives 94, sent as progress (what
                    // 3); read 950 gives exactly 95 and sends 100; read 951 rounds up to 96 and,
                    // the first time only, sends what 4.
                    int percent = (int) Math.ceil(value);

                    if (percent < 95) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = percent;
                        this.MsgHandlerDown.sendMessage(msg);
                    }
                    else if (percent < 96) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = 100;
                        this.MsgHandlerDown.sendMessage(msg);
                    }
                    else if (isFirstTime) {
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = 0;
                        this.MsgHandlerDown.sendMessage(msg);
                        isFirstTime = false;
                    }
                }

                Log.i("TAG", " ~~~~~~ fileLength:" + fileLength);
                Log.i("TAG", " ~~~~~~ read:" + read);

                fileoutputstream.close();
                fileoutputstream = null;
                // The path is set only after the file is closed, so any earlier exception returns
                // an empty string even though a partial file may remain on disk.
                rtnValue = dstFileName;
            }

            is.close();
            is = null;
            os.close();
            os = null;
            s.close();
            s = null;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "001A:" + e.getMessage());

        }
        finally {
            // Closes whatever the try left open after an early return or an exception; errors
            // while closing are ignored.
            try {
                if (fileoutputstream != null) {
                    fileoutputstream.close();
                    fileoutputstream = null;
                }
                if (is != null) {
                    is.close();
                    is = null;
                }
                if (os != null) {
                    os.close();
                    os = null;
                }
                if (s != null) {
                    s.close();
                    s = null;
                }
            }
            catch (Exception e) {
            }
        }
        return rtnValue;
    }
}

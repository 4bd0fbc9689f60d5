package com.example.lx.commlib.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into filePath with threadCount threads, each writing its own block.
 */
public class Downloader {

    private String url;
    public long contentLength;
    private String filePath;
    private int threadCount;
    private DownloadThread[] threads;
    private int connectTimeout;
    private int readTimeout;

    public Downloader(String url, String filePath, int threadCount, int connectTimeout, int readTimeout) {
        this.url = url;
        this.threadCount = threadCount;
        this.filePath = filePath;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        threads = new DownloadThread[threadCount];
    }




    public void start2() throws IOException {
        URL url = new URL(this.url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod("GET");

        conn.setRequestProperty("Accept",
                "image/gif,image/jpeeg,image/pjpeg,"
                        + "application/x-shockwave-flash,application/xaml+xml,"
                        + "application/vnd.ms-xpsdocument,application/x-ms-xbap,"
                        + "application/x-ms-application,application/vnd.ms-excel,"
                        + "application/vnd.ms-powerpoint,application/msword,*/*");

        conn.setRequestProperty("Accept-Language", "zh-CN");

        conn.setRequestProperty("Charset", "UTF-8");

        // This first request only reads the length. The connection is dropped before any body is
        // read.
        this.contentLength = conn.getContentLength();
        conn.disconnect();
        // threadCount must be positive, since 0 divides by zero. The +1 covers the remainder lost
        // in division: 1000 bytes over 3 threads gives blocks of 334 starting at 0, 334 and 668.
        long blockSize = this.contentLength / threadCount + 1;

        // The file is sized up front so every thread can seek to its offset and write on its own.
        RandomAccessFile randOut = new RandomAccessFile(this.filePath, "rw");
        randOut.setLength(this.contentLength);
        randOut.close();
        for (int i = 0; i < this.threadCount; i++) {
            long startPos = i * blockSize;
            // Each thread gets its own RandomAccessFile, so a seek in one does not move another's
            // position.
            RandomAccessFile randOut1 = new RandomAccessFile(this.filePath, "rw");
            randOut1.seek(startPos);
            // blockSize is passed as endPos, and the thread treats it as a byte count, not an end
            // offset.
            this.threads[i] = new DownloadThread(startPos, blockSize, randOut1,connectTimeout,readTimeout);
            this.threads[i].start();
        }
    }

    /**
     * Call only after start2. Until then the array holds nulls.
     */
    public boolean isRunning(){
        boolean isRunning = false;
        for(int i=0; i < threads.length;i++){
            if(this.threads[i].isAlive() == true){
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public double getProgress() {
        long downloaded = 0;
        for (int i = 0; i < this.threadCount; i++){
            downloaded = downloaded + this.threads[i].downloaded;
        }
        // Example: 500 of 1000 bytes written across all threads gives 0.5.
        return downloaded * 1.0D / this.contentLength;
    }

    public class DownloadThread extends Thread
    {
        private RandomAccessFile file;
        private long endPos;
        private long startPos;
        private int connectTimeout;
        private int readTimeout;
        public  long downloaded;

        public DownloadThread(long startPos, long endPos,  RandomAccessFile file,int connectTimeout,int readTimeout)
        {
            this.startPos = startPos;
            this.endPos = endPos;
            this.file = file;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(Downloader.this.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept",
                        "image/gif,image/jpeeg,image/pjpeg,"
                                + "application/x-shockwave-flash,application/xaml+xml,"
                                + "application/vnd.ms-xpsdocument,application/x-ms-xbap,"
                                + "application/x-ms-application,application/vnd.ms-excel,"
                                + "application/vnd.ms-powerpoint,application/msword,*/*");

                conn.setRequestProperty("Accept-Language", "zh-CN");

                conn.setRequestProperty("Charset", "UTF-8");

                InputStream inStream = conn.getInputStream();
                // Each thread requests the whole resource and discards the bytes before its
                // startPos.
                inStream.skip(startPos);
                byte[] buffer = new byte[1024];
                // Stops once this block's byte count is reached or the stream ends.
                while (this.downloaded < this.endPos) {
                    int offset = inStream.read(buffer);
                    if (offset == -1) {
                        break;
                    }
                    this.file.write(buffer, 0, offset);
                    this.downloaded += offset;
                }

                this.file.close();
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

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
    public volatile long contentLength;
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




    public void start() throws IOException {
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
        // A server that sends no length gives -1; the first thread then reads the whole body.
        long blockSize = this.contentLength < 0 ? Long.MAX_VALUE / threadCount : this.contentLength / threadCount + 1;

        // The file is sized up front so every thread can seek to its offset and write on its own.
        // With no length it is emptied, and grows as the first thread writes.
        RandomAccessFile randOut = new RandomAccessFile(this.filePath, "rw");
        randOut.setLength(Math.max(this.contentLength, 0));
        randOut.close();
        for (int i = 0; i < this.threadCount; i++) {
            long startPos = i * blockSize;
            // Each thread gets its own RandomAccessFile, so a seek in one does not move another's
            // position.
            RandomAccessFile blockOut = new RandomAccessFile(this.filePath, "rw");
            blockOut.seek(startPos);
            this.threads[i] = new DownloadThread(startPos, blockSize, blockOut,connectTimeout,readTimeout);
            this.threads[i].start();
        }
    }

    /**
     * Call only after start. Until then the array holds nulls.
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
        // Example: 500 of 1000 bytes written across all threads gives 0.5. With no length from the
        // server it stays 0 until the first thread has read to the end of the stream.
        return this.contentLength < 0 ? 0 : downloaded * 1.0D / this.contentLength;
    }

    public class DownloadThread extends Thread
    {
        private RandomAccessFile file;
        private long blockSize;
        private long startPos;
        private int connectTimeout;
        private int readTimeout;
        public volatile long downloaded;

        public DownloadThread(long startPos, long blockSize,  RandomAccessFile file,int connectTimeout,int readTimeout)
        {
            this.startPos = startPos;
            this.blockSize = blockSize;
            this.file = file;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Downloader.this.url);
                conn = (HttpURLConnection) url.openConnection();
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
                // startPos. skip may skip fewer bytes than asked, so it is repeated; when it skips
                // none, a read tells the end of the stream from a pause.
                long toSkip = startPos;
                while (toSkip > 0) {
                    long skipped = inStream.skip(toSkip);
                    if (skipped <= 0) {
                        if (inStream.read() == -1) {
                            break;
                        }
                        skipped = 1;
                    }
                    toSkip -= skipped;
                }
                byte[] buffer = new byte[1024];
                // Stops once this block's byte count is reached or the stream ends. No read goes
                // past the block, so downloaded counts only this block's bytes.
                while (this.downloaded < this.blockSize) {
                    int count = inStream.read(buffer, 0, (int) Math.min(buffer.length, this.blockSize - this.downloaded));
                    if (count == -1) {
                        break;
                    }
                    this.file.write(buffer, 0, count);
                    this.downloaded += count;
                }
                // Without a length from the server, the first thread's count, once its stream
                // has ended, is the length.
                if (Downloader.this.contentLength < 0 && this.startPos == 0) {
                    Downloader.this.contentLength = this.downloaded;
                }

                this.file.close();
                inStream.close();
            } catch (Exception e) {
                // The block stays short, so getProgress stays below 1 once the threads have
                // stopped, and that tells a polling caller the download failed.
                e.printStackTrace();
            } finally {
                // Closes what an error left open; a second close does nothing.
                try {
                    this.file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}

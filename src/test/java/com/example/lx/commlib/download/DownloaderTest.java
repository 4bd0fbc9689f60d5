package com.example.lx.commlib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Downloader against a local server, where the upgrade screens' single thread and full answer don't reach. */
public class DownloaderTest {
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final byte[] body = new byte[1500];

    {
        new Random(7).nextBytes(body);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Serves one answer to the length request and to each thread, then polls as the upgrade screens do. */
    private Downloader download(File file, int threads, MockResponse answer) throws Exception {
        for (int i = 0; i <= threads; i++) {
            server.enqueue(answer);
        }
        Downloader downloader = new Downloader(server.url("/app.apk").toString(), file.getPath(), threads, 2000, 300);
        downloader.start();
        while (downloader.isRunning()) {
            Thread.sleep(20);
        }
        return downloader;
    }

    @Test(timeout = 10000)
    public void answerWithoutLengthIsDownloadedWhole() throws Exception {
        File file = dir.newFile();
        Downloader downloader = download(file, 1, new MockResponse().setChunkedBody(new Buffer().write(body), 100));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(1.0, downloader.getProgress(), 0);
    }

    /** The second thread's answer stalls past the read timeout: the progress must stay below 1. */
    @Test(timeout = 10000)
    public void threadThatFailsMidBlockLeavesTheProgressShort() throws Exception {
        Downloader downloader = download(dir.newFile(), 2,
                new MockResponse().setBody(new Buffer().write(body)).throttleBody(1300, 1, TimeUnit.SECONDS));
        assertTrue(downloader.getProgress() < 1);
    }
}

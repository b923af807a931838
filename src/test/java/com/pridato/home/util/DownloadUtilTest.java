/*
 * Checks that DownloadUtil calls onDownloadFailed, not onDownloadSuccess, when the server answers
 * the file with an HTTP error.
 */
package com.pridato.home.util;

import com.pridato.home.AppTestCase;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class DownloadUtilTest extends AppTestCase {

    @Test
    public void aFileTheServerAnswersWithAnErrorIsAFailedDownload() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // the stand-in API has no such file: it answers 404
        DownloadUtil.get().download(api.baseUrl() + "files/app.apk", "download", new DownloadUtil.OnDownloadListener() {
            public void onDownloadSuccess(String filePath) { got.add("success"); }
            public void onDownloading(int progress) { }
            public void onDownloadFailed() { got.add("failed"); }
        });
        // The listener may run on another thread, so results go through a blocking queue; poll
        // waits up to 10 s and returns null on timeout, which also fails the check.
        assertEquals("failed", got.poll(10, TimeUnit.SECONDS));
    }
}

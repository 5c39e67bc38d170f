/*
 * Runs a local VideoSite on a temporary folder for each test. It checks Play, the Go download
 * screen, downloads into AppBean's five slots, and the list screen's progress and cancel. The
 * files written to the folder decide which formats a page offers. Downloads run on their own
 * threads, so the tests join them, poll with await, or stall them on a named pipe to watch a
 * transfer midway; those pipe tests need mkfifo on the host.
 */
package net.midatix.webviewex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import videosite.VideoSite;

/** Play, the download screen, downloads and the download list, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * This is the page prefix, with the video id after it.
     */
    private static final String WATCH = "http://www.youtube.com/watch?v=";
    /**
     * This is the prefix of the stream addresses the site hands out, with the file name after it.
     */
    private static final String STREAM = "http://www.youtube.com/videoplayback/";

    /**
     * The folder is new for each test, so files written by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VideoSite site;
    private byte[] hd720;
    private WebViewEx browser;

    @Before
    public void startSite() throws Exception {
        // Format 22 gets 5120 bytes (5 KB) and format 18 gets 3072 bytes (3 KB). There is no
        // format 37 file, so that choice stays disabled. Only the format 22 bytes are kept, to
        // compare with the saved file.
        hd720 = write("abc-22.mp4", 5120);
        write("abc-18.mp4", 3072);
        site = new VideoSite(folder.getRoot(), 80);
        site.start();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private byte[] write(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The random bytes are seeded with the size, so they repeat on every run.
        new Random(size).nextBytes(data);
        Files.write(new File(folder.getRoot(), name).toPath(), data);
        return data;
    }

    /** Opens the browser on a page and the download screen on it through the menu's Go. */
    private GoActivity openDownloadScreen(String page) {
        // The browser is kept in a field so that listShowsProgressAndCancels can open the list
        // from this same browser's menu.
        browser = BrowserTest.launch();
        ((WebView) browser.findViewById(R.id.main_webview)).loadUrl(page);
        Intent intent = BrowserTest.pickMenu(browser, 0);
        return Robolectric.buildActivity(GoActivity.class, intent).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Clicks and waits for the threads that the click starts, then lets the main looper run. */
    private static void clickAndJoin(View view) throws InterruptedException {
        // This snapshot sets the baseline: any thread seen after the click but not here was
        // started by it. The site's pool threads were all started in startSite, so they are in the
        // snapshot; they never end, and joining one would wait the full 20 seconds.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        view.performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new thread gets up to 20 seconds; a thread that has already ended joins at
            // once.
            if (!before.contains(thread)) thread.join(20000);
        }
        // Runs what those threads posted to the main thread, so text and toasts set from them are
        // visible to the asserts.
        shadowOf(view.getContext().getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 2000 rounds, about 20 seconds, then asserts, so a timeout
        // fails the test.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playsVideoFebeAndRtsp() {
        WebViewEx activity = BrowserTest.launch();
        WebView web = activity.findViewById(R.id.main_webview);
        VideoView video = BrowserTest.videoView(activity);
        View play = activity.findViewById(R.id.Button04);

        // On a watch page, Play picks the format 18 stream even though abc-22 exists.
        web.loadUrl(WATCH + "abc");
        play.performClick();
        assertEquals(STREAM + "abc-18.mp4", shadowOf(video).getVideoURIString());
        assertEquals(View.VISIBLE, video.getVisibility());
        // While the video shows, the web view is gone; the back key swaps them back and reports
        // the key as handled.
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // A content_ID_N page on this other site maps to sample/ID.mp3 on the same host; here the
        // ID is 123.
        web.loadUrl("http://www.febe.jp/content_123_4.html");
        play.performClick();
        assertEquals("http://www.febe.jp/sample/123.mp3", shadowOf(video).getVideoURIString());

        String rtsp = "rtsp://media.example/clip.3gp";
        // A true result means the web view does not load the rtsp link, and the video view plays
        // it instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, rtsp));
        assertEquals(rtsp, shadowOf(video).getVideoURIString());

        // The video app-scheme link with id abc ends up on the same format 18 stream as its watch
        // page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vnd.youtube:abc?vndapp=youtube_mobile"));
        assertEquals(STREAM + "abc-18.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void downloadScreenFindsStreams() {
        GoActivity go = openDownloadScreen(WATCH + "abc");
        assertEquals(WATCH + "abc", text(go.findViewById(R.id.url_edit_text)));
        // The file name is the page address with the colon, slashes and question mark replaced by
        // their full-width forms.
        assertEquals("http：／／www.youtube.com／watch？v=abc", text(go.findViewById(R.id.url_edit_text3)));
        // There is no abc-37 file, so format 37 is disabled, and 22, the best format present, is
        // chosen first.
        assertFalse(go.findViewById(R.id.RadioButton01).isEnabled());
        assertTrue(((RadioButton) go.findViewById(R.id.RadioButton02)).isChecked());
        assertEquals(STREAM + "abc-22.mp4", text(go.findViewById(R.id.url_edit_text2)));
        // Size reads done / total in KB: 5120 bytes gives 5, and 3072 bytes gives 3 below.
        assertEquals("0 / 5 KBytes", text(go.findViewById(R.id.TextView01)));

        go.findViewById(R.id.RadioButton03).performClick();
        assertEquals(STREAM + "abc-18.mp4", text(go.findViewById(R.id.url_edit_text2)));
        assertEquals("0 / 3 KBytes", text(go.findViewById(R.id.TextView01)));

        // Download hands the chosen stream to a viewer as ACTION_VIEW instead of saving it.
        go.findViewById(R.id.button_download).performClick();
        Intent view = shadowOf(go).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STREAM + "abc-18.mp4", view.getDataString());

        go.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(go).getResultCode());
        assertTrue(go.isFinishing());

        // With the site down the streams can't be read, so the screen raises an alert.
        site.stop();
        openDownloadScreen(WATCH + "abc");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadsIntoFreeSlot() throws Exception {
        GoActivity go = openDownloadScreen(WATCH + "abc");
        AppBean bean = (AppBean) go.getApplication();
        // The saved file goes to external storage, named from the file name field plus .mp4.
        File file = new File(Environment.getExternalStorageDirectory(), text(go.findViewById(R.id.url_edit_text3)) + ".mp4");
        View ok = go.findViewById(R.id.button_ok);

        clickAndJoin(ok);
        // OK saves the format 22 stream, which is chosen by default, byte for byte.
        assertArrayEquals(hd720, Files.readAllBytes(file.toPath()));
        assertEquals("5 / 5 KBytes", text(go.findViewById(R.id.TextView01)));
        // Progress counts in KB, so 5120 bytes end at 5.
        assertEquals(5, ((ProgressBar) go.findViewById(R.id.ProgressBar01)).getProgress());
        // A finished download frees its slot, setting its flag and size back to 0.
        assertEquals(0, (int) bean.getDownloadFlag(0));
        assertEquals(0, (int) bean.getDownloadSize(0));

        // Two quick taps: the saved file is a pipe that nothing reads yet, so both downloads wait
        // on it, the second one in slot 1, the first free one.
        assertTrue(file.delete());
        // mkfifo must exist and succeed; the pipe blocks each download until this test reads.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        ok.performClick();
        ok.performClick();
        // The second download has claimed slot 1 once that slot's size is nonzero.
        await(() -> bean.getDownloadSize(1) != 0);
        // Opening a pipe for reading waits for a writer. Between the two writers, read returns -1;
        // Math.max counts that as 0, so the loop keeps polling until 10240 bytes have passed.
        try (InputStream saved = new FileInputStream(file)) {
            // Both streams pass through the pipe, whenever each download opens it.
            for (int read = 0; read < 2 * hd720.length; ) read += Math.max(0, saved.read(new byte[4096]));
        }
        await(() -> bean.getDownloadFlag(0) == 0 && bean.getDownloadFlag(1) == 0);
        // Deleting the pipe lets the next download create a plain file.
        assertTrue(file.delete());

        // A stream that the site no longer has: no file is left, the slot is free, the error shows.
        ((TextView) go.findViewById(R.id.url_edit_text2)).setText(STREAM + "gone-18.mp4");
        // The site answers 404 for this stream, which has no file in the folder.
        clickAndJoin(ok);
        assertFalse(file.exists());
        assertEquals(0, (int) bean.getDownloadSize(0));
        // The error toast must match exactly, trailing space included.
        assertEquals("読み込み失敗しました ", ShadowToast.getTextOfLatestToast());

        // All five busy: none starts.
        for (int i = 0; i < 5; i++) bean.setDownloadSize(9, i);
        clickAndJoin(ok);
        assertFalse(file.exists());
    }

    @Test
    public void listShowsProgressAndCancels() throws Exception {
        // 1048576 bytes, or 1024 KB, is far more than a pipe buffers, so the download cannot
        // finish while nothing reads.
        int size = 1 << 20;
        // Only format 18 exists for big, so that is the stream being saved.
        write("big-18.mp4", size);
        GoActivity go = openDownloadScreen(WATCH + "big");
        AppBean bean = (AppBean) go.getApplication();
        // The saved file is a pipe that only this test reads: the download waits on it, so it is
        // still running when the row's button is tapped.
        File file = new File(Environment.getExternalStorageDirectory(), text(go.findViewById(R.id.url_edit_text3)) + ".mp4");
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        go.findViewById(R.id.button_ok).performClick();
        // Opening blocks until the download opens the pipe for writing. The pipe stays open, so
        // the download stays alive through the checks.
        try (InputStream saved = new FileInputStream(file)) {
            // Flag 1 marks slot 0 as running.
            await(() -> Integer.valueOf(1).equals(bean.getDownloadFlag(0)));
            // Menu item 1 opens the list from the browser that started the download.
            ListActivity list = Robolectric.buildActivity(ListActivity.class, BrowserTest.pickMenu(browser, 1))
                    .create().start().postCreate(null).visible().resume().get();
            ListView rows = list.findViewById(R.id.list);
            View row = rows.getChildAt(0);
            // Row 0 shows slot 0: the saved file name, the page address and the stream address.
            assertEquals(file.getName(), text(row.findViewById(R.id.nameText)));
            assertEquals(WATCH + "big", text(row.findViewById(R.id.urlText)));
            assertEquals(STREAM + "big-18.mp4", text(row.findViewById(R.id.downloadurlText)));
            // The list always has five rows, and the unused rows show empty names.
            for (int i = 1; i < 5; i++) {
                assertEquals("", text(rows.getChildAt(i).findViewById(R.id.nameText)));
            }
            ProgressBar bar = row.findViewById(R.id.ProgressBar01);
            // The bar's maximum is the size in KB: 1048576 / 1024 = 1024.
            assertEquals(size / 1024, bar.getMax());

            // The browser started again keeps the running download; a list too short for all
            // five rows still refreshes the bar on screen.
            BrowserTest.launch();
            // Starting the browser again must leave a running slot as it is.
            assertEquals(1, (int) bean.getDownloadFlag(0));
            // Shrinking the list to one row's height leaves only row 0 laid out.
            rows.getLayoutParams().height = row.getHeight();
            rows.requestLayout();
            shadowOf(list.getMainLooper()).idle();
            assertEquals(1, rows.getChildCount());
            // Idles the looper each round until the bar moves and matches the slot's live KB
            // count; what the pipe buffers lets the first bytes through while nothing reads.
            await(() -> {
                shadowOf(list.getMainLooper()).idle();
                return bar.getProgress() > 0 && bar.getProgress() == bean.getDownloadSizeAct(0);
            });

            // The row's button stops the running download.
            row.findViewById(R.id.detailButton).performClick();
            // transferTo drains to the end of the stream, so getting fewer than size bytes shows
            // the transfer stopped early.
            assertTrue(saved.transferTo(OutputStream.nullOutputStream()) < size);
        }
        // After the cancel, slot 0 is free again and its name is cleared.
        assertEquals(0, (int) bean.getDownloadFlag(0));
        assertEquals("", bean.getName(0));
    }
}

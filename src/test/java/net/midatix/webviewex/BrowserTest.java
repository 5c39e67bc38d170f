/*
 * Drives the launcher activity through Robolectric to check its first state, browsing from the
 * address bar with back and forward, the options menu and the about screen. launch, videoView and
 * pickMenu are static so that Start and VideoTest reach each screen the same way. In pickMenu the
 * menu order is Go, then the list, then about.
 */
package net.midatix.webviewex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/** The browser, its menu and the about screen, started as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /** Starts the manifest's launcher activity, as the home screen does. */
    static WebViewEx launch() {
        // The launcher intent comes from the package manager, so a manifest whose launcher is not
        // WebViewEx fails the next assert instead of testing some other screen.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.midatix.webviewex");
        assertEquals(WebViewEx.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // before the activity is returned.
        return Robolectric.buildActivity(WebViewEx.class, intent).setup().get();
    }

    static VideoView videoView(WebViewEx activity) {
        LinearLayout frame = activity.findViewById(R.id.main_frame);
        // This relies on the video view being the frame's last child; a view added after it would
        // make the cast throw.
        return (VideoView) frame.getChildAt(frame.getChildCount() - 1);
    }

    /** Picks a menu item as the options menu does and returns the activity it starts. */
    static Intent pickMenu(WebViewEx activity, int index) {
        // Each call builds a fresh menu, filled by the activity's own onCreateOptionsMenu, which
        // must return true.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // With the options-panel feature, onMenuItemSelected passes the item on to
        // onOptionsItemSelected, as a real tap does.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(index));
        // This takes the next started intent not yet taken, or null if there is none, so each call
        // sees only what its own pick started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensBrowser() {
        WebViewEx activity = launch();
        AppBean bean = (AppBean) activity.getApplication();
        for (int i = 0; i < 5; i++) {
            // A freshly started app has all five download slots empty: no name and flag 0.
            assertEquals("", bean.getName(i));
            assertEquals(0, (int) bean.getDownloadFlag(i));
        }
        WebView web = activity.findViewById(R.id.main_webview);
        assertEquals("http://startpage.example/mb.htm", shadowOf(web).getLastLoadedUrl());
        // With no history yet, back and forward both start disabled.
        assertFalse(activity.findViewById(R.id.Button01).isEnabled());
        assertFalse(activity.findViewById(R.id.Button02).isEnabled());
        assertEquals(View.GONE, videoView(activity).getVisibility());
    }

    @Test
    public void browsesAndStepsThroughHistory() {
        WebViewEx activity = launch();
        WebView web = activity.findViewById(R.id.main_webview);
        ShadowWebView shadow = shadowOf(web);
        // Later loads then call the WebViewClient's page callbacks; the title, address and button
        // checks below depend on them.
        shadow.performSuccessfulPageLoadClientCallbacks();
        EditText address = activity.findViewById(R.id.EditText01);
        View back = activity.findViewById(R.id.Button01);
        View forward = activity.findViewById(R.id.Button02);
        for (String url : new String[] {"http://one.example/", "http://two.example/"}) {
            address.setText(url);
            activity.findViewById(R.id.Button03).performClick();
            assertEquals(url, shadow.getLastLoadedUrl());
            // The shadow keeps no history of its own, so each page is pushed by hand to give back
            // and forward something to step through.
            shadow.pushEntryToHistory(url);
            // Runs the work queued on the main looper, so the screen settles before the next step.
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals("http://two.example/", activity.getTitle().toString());
        assertEquals("http://two.example/", address.getText().toString());
        assertTrue(back.isShown() && back.isEnabled());
        assertFalse(forward.isShown());

        back.performClick();
        assertEquals("http://one.example/", web.getUrl());
        // After one step back from the second page, back hides and forward appears; a step forward
        // swaps them again.
        assertFalse(back.isShown());
        assertTrue(forward.isShown() && forward.isEnabled());

        forward.performClick();
        assertEquals("http://two.example/", web.getUrl());
        assertTrue(back.isShown());
        assertFalse(forward.isShown());

        // The hardware back key also steps through history and reports the key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://one.example/", web.getUrl());
    }

    @Test
    public void menuStartsGoListAndAbout() {
        WebViewEx activity = launch();
        WebView web = activity.findViewById(R.id.main_webview);
        Intent go = pickMenu(activity, 0);
        assertEquals(GoActivity.class.getName(), go.getComponent().getClassName());
        // Go hands the current page's address and title to GoActivity as extras.
        assertEquals(web.getUrl(), go.getStringExtra("WEB_URL"));
        assertEquals(web.getTitle(), go.getStringExtra("WEB_TITLE"));
        assertEquals(ListActivity.class.getName(), pickMenu(activity, 1).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), pickMenu(activity, 2).getComponent().getClassName());
    }

    @Test
    public void aboutShowsTextAndOkCloses() {
        Intent intent = pickMenu(launch(), 2);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        // Searches the whole window for views that show the app name; exactly one must match.
        about.getWindow().getDecorView().findViewsWithText(found,
                about.getString(R.string.about_appname), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        about.findViewById(R.id.button_ok).performClick();
        assertTrue(about.isFinishing());
    }
}

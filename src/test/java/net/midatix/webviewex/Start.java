/*
 * Prints the launched browser's state to standard output instead of asserting it. Given an
 * address, it also prints what Play did and the Go screen's fields. Every screen is reached
 * through BrowserTest's launch, videoView and pickMenu, so this follows the same path as the tests
 * and breaks when they do.
 */
package net.midatix.webviewex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does: the manifest's launcher activity WebViewEx under AppBean,
 * with Robolectric as the host, and prints what its screen shows. Not a test: the plain test run
 * leaves it out. With -Durl=ADDRESS it types the address and taps Go, then taps Play and opens
 * the download screen (menu Go) on that page, printing both.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        WebViewEx activity = BrowserTest.launch();
        WebView web = activity.findViewById(R.id.main_webview);
        // This is null when no -Durl is given, and then only the starting screen is printed.
        String url = System.getProperty("url");
        if (url != null) {
            ((TextView) activity.findViewById(R.id.EditText01)).setText(url);
            // Go loads whatever the address bar holds.
            activity.findViewById(R.id.Button03).performClick();
        }
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        print(activity, "Address bar", R.id.EditText01);
        System.out.println("Loaded: " + web.getUrl());
        // The buttons are Play, back, forward and Go, in that order. Anything but VISIBLE prints
        // as hidden, so GONE and INVISIBLE look the same.
        for (int id : new int[] {R.id.Button04, R.id.Button01, R.id.Button02, R.id.Button03}) {
            Button button = activity.findViewById(id);
            System.out.println("Button " + button.getText() + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", "
                    + (button.isEnabled() ? "enabled" : "disabled"));
        }
        VideoView video = BrowserTest.videoView(activity);
        // Without an address the run stops here, before Play and the menu.
        if (url == null) {
            System.out.println("Video view: " + (video.isShown() ? "shown" : "hidden"));
            return;
        }
        activity.findViewById(R.id.Button04).performClick();
        // isShown needs the view and all its parents to be visible, so an address is printed only
        // if Play made the video view appear.
        System.out.println("Play: " + (video.isShown() ? shadowOf(video).getVideoURIString() : "nothing to play"));

        // Menu item 0 is Go; its intent carries the page address and title into a fully set-up
        // GoActivity.
        GoActivity go = Robolectric.buildActivity(GoActivity.class, BrowserTest.pickMenu(activity, 0)).setup().get();
        System.out.println("Download screen:");
        print(go, "  Page", R.id.url_edit_text);
        print(go, "  File name", R.id.url_edit_text3);
        print(go, "  Stream", R.id.url_edit_text2);
        print(go, "  Size", R.id.TextView01);
        for (int id : new int[] {R.id.RadioButton01, R.id.RadioButton02, R.id.RadioButton03}) {
            RadioButton radio = go.findViewById(id);
            // A checked button prints as chosen whatever its enabled state.
            System.out.println("  " + radio.getText() + ": " + (radio.isChecked() ? "chosen" : radio.isEnabled() ? "enabled" : "disabled"));
        }
        // This is the last alert dialog shown in this run, if any, such as the one the download
        // screen raises when the site does not answer.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) System.out.println("  Dialog: " + shadowOf(dialog).getMessage());
    }

    /**
     * The id must name a TextView or a subclass such as EditText or Button, or the cast throws.
     */
    private static void print(Activity activity, String label, int id) {
        System.out.println(label + ": " + ((TextView) activity.findViewById(id)).getText());
    }
}

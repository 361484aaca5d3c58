/*
 * Drives the preferences screen as a user would under Robolectric. It opens the activity, taps
 * list rows by finding each Preference's position in the list adapter, and idles the main looper
 * so posted work runs. It then checks dialogs, started intents, toasts, enabled states and the
 * values stored in the skyislandspreferences file. One test covers the first-run notice, the link
 * rows, unlocking and the automatic day-and-night switch; the other covers the number dialog for
 * autopan screens.
 */
package com.garvivo.skyislands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LWPPreferencesActivityTest {

    private LWPPreferencesActivity activity;

    private LWPPreferencesActivity open() {
        activity = Robolectric.buildActivity(LWPPreferencesActivity.class).setup().get();
        return activity;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("skyislandspreferences", 0);
    }

    private Preference pref(String key) {
        return activity.findPreference(key);
    }

    /** Taps the preference in the list that shows it, as a user does. */
    private static void tap(ListView list, Preference preference) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching by identity finds the row of this exact Preference. A row missing from the
            // adapter fails the test instead of doing nothing.
            if (adapter.getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " is not listed");
    }

    private Intent tap(String key) {
        tap(activity.getListView(), pref(key));
        return shadowOf(activity).getNextStartedActivity();
    }

    private void tapAuto() {
        tap(activity.getListView(), pref("realtime"));
        // The realtime entry is a nested PreferenceScreen whose rows live in its own dialog's
        // list, so auto is tapped there and that dialog is dismissed afterwards.
        Dialog screen = ((PreferenceScreen) pref("realtime")).getDialog();
        tap((ListView) screen.findViewById(android.R.id.list), pref("auto"));
        screen.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreen() {
        open();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());

        assertEquals("http://www.nimbusworks.example", tap("web").getDataString());
        assertEquals("market://search?q=pub:NimbusWorks", tap("gplay").getDataString());
        assertEquals("http://www.facebook.com/100000000000001", tap("fbok").getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        // Once the package is installed, the same row starts an intent with a different scheme, so
        // the target depends on what is installed.
        assertEquals("fb://page/100000000000001", tap("fbok").getDataString());

        String[] extras = {"bg", "realtime", "weather", "objects"};
        for (String key : extras) {
            assertFalse(key, pref(key).isEnabled());
        }
        assertEquals("http://www.nimbusworks.example/subscribe", tap("fb").getDataString());
        assertEquals("write your EMAIL, click SUBSCRIBE and press BACK twice",
                ShadowToast.getTextOfLatestToast());
        // The flag is stored at once, yet the extra rows stay disabled until 30 seconds of looper
        // time have passed: they are still off at 29 s and on after one more second.
        assertTrue(prefs().getBoolean("APPLICATION_UNLOCKED", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(pref("bg").isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String key : extras) {
            assertTrue(key, pref(key).isEnabled());
        }
        tapAuto();
        assertTrue(prefs().getBoolean("auto", false));
        assertFalse("automatic day and night disables the theme", pref("bg").isEnabled());
        tapAuto();
        assertTrue(pref("bg").isEnabled());

        open();
        // The latest alert dialog is still the same object, so reopening built no new notice. The
        // stored unlock enables the extras without the wait.
        assertSame("no notice after Close", notice, ShadowAlertDialog.getLatestAlertDialog());
        for (String key : extras) {
            assertTrue("unlocked at once on a later opening: " + key, pref(key).isEnabled());
        }
    }

    @Test
    public void autopanScreensDialog() {
        open();
        Preference screens = pref("autopanscreens");
        tap(activity.getListView(), screens);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = dialog.findViewById(R.id.valueText);
        SeekBar bar = dialog.findViewById(R.id.seekBar1);
        // The bar's progress is the value less one: a value of 5 shows progress 4, and progress 2
        // shows 3.
        assertEquals("5", text.getText().toString());
        assertEquals(4, bar.getProgress());

        bar.setProgress(2);
        assertEquals("3", text.getText().toString());
        // Typing moves the bar as well. Typing 12 leaves it at 8, and both 0 and the unparseable x
        // leave it at 0.
        text.setText("12");
        assertEquals(8, bar.getProgress());
        text.setText("0");
        assertEquals(0, bar.getProgress());
        text.setText("x");
        assertEquals(0, bar.getProgress());
        dialog.findViewById(R.id.defaultButton).performClick();
        assertEquals("5", text.getText().toString());
        assertEquals(4, bar.getProgress());
        bar.setProgress(6);
        // Cancel stores nothing, even after the bar has moved.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("autopanscreens_screens"));

        tap(activity.getListView(), screens);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Each tap builds a fresh dialog, so the value it shows comes from storage: progress 6 is
        // saved as 7, and reopening shows 7.
        assertNotSame(dialog, again);
        ((SeekBar) again.findViewById(R.id.seekBar1)).setProgress(6);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, prefs().getInt("autopanscreens_screens", 0));
        tap(activity.getListView(), screens);
        EditText stored = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.valueText);
        assertEquals("7", stored.getText().toString());
    }
}

/*
 * Robolectric tests of MainActivity's menus. Each test starts a fresh app with StartApp.launch or
 * TakeTest.take, clicks views and moves the main looper on with TakeTest.idle. It then reads the
 * outcome from view state, from log lines written by the ad and analytics stubs, and from the
 * intents the shadow activity recorded. interstitialsShown here and dialogMessage in SaveShareTest
 * are shared helpers. The stub InterstitialAd logs one line per show, so counting lines counts
 * shows.
 */
package com.jallevan.soundmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMainMenuOverTheTrackList() {
        MainActivity activity = StartApp.launch();
        // assertSame holds only because the application caches its tracker, so the activity's
        // field must be the object from that cache.
        assertSame(((GoogleAnalyticsApp) activity.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER), activity.t);
        // The stub ad loads as soon as it is requested, so this only shows that the activity
        // requested one during launch.
        assertTrue(activity.interstitial.isLoaded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainMenu).getVisibility());

        ViewGroup list = activity.findViewById(R.id.trackList);
        String[] titles = {"Pop", "Electro", "Dubstep", "Hip-hop", "Trap", "House", "Drum'n'base", "Funky", "Trance"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.track_name);
            assertEquals(titles[i], name.getText().toString());
            // Rows 0 to 3 (Pop to Hip-hop) must not be grey and rows 4 to 8 (Trap to Trance) must
            // be, e.g. i = 3 expects false, i = 4 true.
            assertEquals(i >= 4, name.getCurrentTextColor() == Color.parseColor("#999999"));
            assertEquals(i >= 4 ? R.drawable.play_dis : R.drawable.play_but_01, TakeTest.imageOf(list.getChildAt(i).findViewById(R.id.track_play)));
            assertEquals(list.getWidth(), list.getChildAt(i).getWidth());
        }
        // Without this, a list and rows that were never laid out would pass the width check above
        // as 0 == 0.
        assertTrue(list.getWidth() > 0);
    }

    static int interstitialsShown() {
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void playSlidesTheMainMenuAwayAndShowsTheInterstitialOnEveryOtherPress() {
        MainActivity activity = StartApp.launch();
        int shown = 0;
        for (int press = 0; press < 2; press++) {
            int before = interstitialsShown();
            activity.findViewById(R.id.btn_play).performClick();
            TakeTest.idle(490);
            // Nothing may show in the first 490 ms after the press; the 20 ms step below then
            // catches the interstitial if this press shows one, and the 100 ms after it let the
            // slide end.
            assertEquals(before, interstitialsShown());
            TakeTest.idle(20);
            shown += interstitialsShown() - before;
            TakeTest.idle(100);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainMenu).getVisibility());
            activity.findViewById(R.id.btn_tomenu).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mainMenu).getVisibility());
        }
        assertEquals(1, shown);
        // The stub's show clears its loaded flag and only loadAd sets it, so true here means the
        // activity requested a new ad after showing one.
        assertTrue(activity.interstitial.isLoaded());
    }

    @Test
    public void aGreyedRowShowsSoon() {
        MainActivity activity = StartApp.launch();
        ((ViewGroup) activity.findViewById(R.id.trackList)).getChildAt(8).performClick();
        assertEquals(activity.getString(R.string.soon), SaveShareTest.dialogMessage());
    }

    @Test
    public void previewsPlayOneAtATimeAndResetTheirButtonAtTheEnd() {
        MainActivity activity = StartApp.launch();
        ViewGroup list = activity.findViewById(R.id.trackList);
        View pop = list.getChildAt(0).findViewById(R.id.track_play);
        View electro = list.getChildAt(1).findViewById(R.id.track_play);
        pop.performClick();
        assertEquals(R.drawable.pause_but, TakeTest.imageOf(pop));
        TakeTest.idle(1000);
        electro.performClick();
        assertEquals(R.drawable.play_but_01, TakeTest.imageOf(pop));
        assertEquals(R.drawable.pause_but, TakeTest.imageOf(electro));
        pop.performClick();  // pop was paused, so it starts again
        assertEquals(R.drawable.pause_but, TakeTest.imageOf(pop));
        assertEquals(R.drawable.play_but_01, TakeTest.imageOf(electro));
        // Pop resumes at 1000 ms, so with the 13053 ms media length it ends 12053 ms later,
        // between this step and the next; a restart from 0 would still show pause at 12100 ms.
        TakeTest.idle(12000);
        assertEquals(R.drawable.pause_but, TakeTest.imageOf(pop));
        TakeTest.idle(100);  // 13053 ms played in all
        assertEquals(R.drawable.play_but_01, TakeTest.imageOf(pop));
    }

    @Test
    public void rateAndMoreSendTheirEventThenOpenTheMarket() {
        MainActivity activity = StartApp.launch();
        activity.findViewById(R.id.rate).performClick();
        // Index 0 is a Tracker line logged before the click; the text matches because the stub's
        // hit map prints its key as action.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.contains("action=Rate"));
        assertEquals(Uri.parse("market://details?id=com.jallevan.soundmix"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.more).performClick();
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(2).msg.contains("action=More"));
        assertEquals(Uri.parse("market://search?q=pub:Sample+Studio"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rateOpensTheStorePageOnTheWebWithoutAMarketApp() {
        MainActivity activity = StartApp.launch();
        // With checkActivities(true) a start fails when no activity resolves the intent; only the
        // web intent gets a resolver below, so the market intent fails and the activity must fall
        // back to the store page on the web.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.jallevan.soundmix"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.rate).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void navigationStopsPlaybackAndBackLeavesOnlyFromTheMainMenu() throws Exception {
        // take(0) leaves the play screen with a finished take on Pop; each block starts playback,
        // leaves by another route and checks that the play button is back to btn_play_.
        MainActivity activity = TakeTest.take(0);
        activity.findViewById(R.id.play).performClick();
        activity.findViewById(R.id.btn_torec).performClick();
        assertEquals(R.drawable.btn_play_, TakeTest.imageOf(activity.findViewById(R.id.play)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recMenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint).getVisibility());

        activity.findViewById(R.id.play).performClick();
        activity.onPause();
        assertEquals(R.drawable.btn_play_, TakeTest.imageOf(activity.findViewById(R.id.play)));
        assertTrue(activity.findViewById(R.id.play).isEnabled());

        activity.findViewById(R.id.play).performClick();
        activity.onBackPressed();
        assertEquals(R.drawable.btn_play_, TakeTest.imageOf(activity.findViewById(R.id.play)));
        // Back from the play screen shows every menu layer again and must not finish the activity;
        // only the next back, from the main menu, does.
        for (int menu : new int[] {R.id.mainMenu, R.id.listMenu, R.id.recMenu, R.id.playMenu}) {
            assertEquals(View.VISIBLE, activity.findViewById(menu).getVisibility());
        }
        assertFalse(activity.isFinishing());
        // The activity must report the menu key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

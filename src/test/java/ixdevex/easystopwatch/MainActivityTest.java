/*
 * Robolectric tests that drive MainActivity the way a user does on a paused main looper, where
 * taps run at once and the fake clock moves only through idleFor. They check the chronometer and
 * help text, the timer state saved across relaunches, the theme dialog with its night mode, and
 * the rating prompt tied to a start counter. All tests share one SharedPreferences file: tests
 * seed it before a launch and read it afterwards. The default night mode is process-wide, so it is
 * reset after each test. Several tests depend on that saved state carrying over between successive
 * launches.
 */
package ixdevex.easystopwatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's jobs, each started from MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file that the app writes, opened by the same name resource. Counters seeded
     * here before launch() are what the next launch reads.
     */
    private final SharedPreferences prefs =
            app.getSharedPreferences(app.getString(R.string.app_preferences), Context.MODE_PRIVATE);

    /**
     * As a device that is tapped: in touch mode (no focus highlight animating), and frames take no
     * time, so only idleFor moves the clock.
     */
    @Before
    public void touchModeAndFramesTakingNoTime() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // With a non-zero frame delay, each drawn frame would also advance the clock, and exact
        // times like 00:01.50 would drift.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    @After
    public void resetNightMode() {
        // setDefaultNightMode is static, so MODE_NIGHT_YES set by a theme test would otherwise
        // carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Launches the activity and makes its window visible, as a device's window manager does. */
    private static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume, including any restore the
        // app does from saved preferences.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewRootImpl) controller.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        // Runs the work posted by resume and by the visibility change, so views show their first
        // state before the test asserts.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static void tap(MainActivity activity, int id) {
        // performClick runs the listener at once, but anything it posts waits for the next idle or
        // advance.
        activity.findViewById(id).performClick();
    }

    private static void advance(long millis) {
        // Moves the paused clock forward by millis and runs every task that falls due in that
        // span, including chronometer ticks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertScreen(MainActivity activity, String time, String help) {
        assertEquals(time, text(activity, R.id.chronometer));
        assertEquals(help, text(activity, R.id.help_textView));
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the dismissal and any recreate posted by the button listener finish before
        // the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the theme dialog, checks its saved item, picks an item and closes it with a button. */
    private static void chooseTheme(MainActivity activity, int checked, int item, int button) {
        tap(activity, R.id.theme_imageView);
        // The tap has just created the theme dialog, so it is the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(3, items.getCount());
        // The checked row reflects the saved theme: 0 with nothing saved and 2 once Dark is saved,
        // going by the tests below.
        assertEquals(checked, items.getCheckedItemPosition());
        // Selects by position with no row view, which is enough to fire the list's item listener.
        items.performItemClick(null, item, item);
        click(dialog, button);
    }

    /** Launches and closes the app; answers a rating prompt, if one shows, with the button. */
    private static boolean launchAnsweringPrompt(int button) {
        // Taken before launch so that a dialog left over from an earlier launch is not taken for a
        // new prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        // Closing the controller ends the activity, so each call is one full app start.
        try (ActivityController<MainActivity> controller = launch()) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The same object means no dialog was created during this launch. A dialog that is not
            // showing was created but already dismissed.
            if (dialog == before || !dialog.isShowing()) {
                return false;
            }
            click(dialog, button);
            return true;
        }
    }

    @Test
    public void launchShowsZeroAndRequestsTheBannerWithTheScreenKeptOn() throws Exception {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            // Robolectric built the Application class named in the manifest.
            assertTrue(app instanceof CustomApplication);
            assertScreen(activity, "00:00.00", "Tap to start");
            assertTrue((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            AdView adView = activity.findViewById(R.id.adView);
            // The banner request may arrive after ad initialisation, so this polls in real time,
            // up to 500 × 10 ms = 5 s, idling the looper each round.
            for (int i = 0; i < 500 && adView.loadedRequest == null; i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            assertNotNull(adView.loadedRequest);
        }
    }

    @Test
    public void tapsStartPauseAndResumeTheTime() {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            tap(activity, R.id.main_layout);
            // 1500 ms shows as mm:ss plus hundredths, "00:01.50".
            advance(1500);
            assertScreen(activity, "00:01.50", "Tap to pause");
            tap(activity, R.id.main_layout);
            advance(1000);
            // Time spent paused is not counted: 1.50 stays while 1000 ms pass.
            assertScreen(activity, "00:01.50", "Tap to resume");
            tap(activity, R.id.main_layout);
            advance(500);
            // Resuming adds only the new 500 ms: 1.50 + 0.50 = 2.00.
            assertScreen(activity, "00:02.00", "Tap to pause");
        }
    }

    // A reset also drops the pause offset, so the next start counts from zero
    @Test
    public void resetShowsZeroAndClearsTheSavedState() {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            tap(activity, R.id.main_layout);
            advance(1000);
            tap(activity, R.id.main_layout);
            tap(activity, R.id.reset_imageView);
            assertScreen(activity, "00:00.00", "Tap to start");
            // State 0 is the stopped state that the reset writes.
            assertEquals(0, prefs.getInt("INSTANCE_TIMER_STATE", -1));
            // The key names are checked exactly as the app spells them.
            assertFalse(prefs.contains("INSTANCE_TIME_BASE") || prefs.contains("INSTANCE_TIME_WHEN_PAUSDED"));
            tap(activity, R.id.main_layout);
            advance(500);
            // Had the pause offset been kept, this would read 00:01.50.
            assertScreen(activity, "00:00.50", "Tap to pause");
        }
    }

    @Test
    public void runningAndPausedTimesSurviveTheActivity() {
        // Each block is a separate launch, so the time must come back from preferences.
        try (ActivityController<MainActivity> controller = launch()) {
            tap(controller.get(), R.id.main_layout);
            advance(2000);
        }
        try (ActivityController<MainActivity> controller = launch()) {
            advance(1000);
            // 2000 ms in the first launch plus 1000 ms here gives 3.00, still running.
            assertScreen(controller.get(), "00:03.00", "Tap to pause");
            tap(controller.get(), R.id.main_layout);
        }
        // Paused at 3.00, so neither this second nor the one inside the next launch is counted.
        advance(1000);
        try (ActivityController<MainActivity> controller = launch()) {
            advance(1000);
            assertScreen(controller.get(), "00:03.00", "Tap to resume");
        }
        // Deep sleep puts elapsedRealtime an hour ahead; a reboot restarts it, the wall clock goes on
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        try (ActivityController<MainActivity> controller = launch()) {
            // Resumes after the deep sleep, which passed while paused, so the hour adds nothing;
            // the next 1000 ms bring it to 4.00.
            tap(controller.get(), R.id.main_layout);
            advance(1000);
        }
        long wallClock = SystemClock.uptimeMillis(); // Robolectric's wall clock, which the app reads
        // Resetting sets elapsedRealtime back to its start, as a reboot would.
        ShadowPausedSystemClock.reset();
        SystemClock.setCurrentTimeMillis(wallClock + 10_000);
        try (ActivityController<MainActivity> controller = launch()) {
            // 4 s counted before the reboot plus the 10 s the wall clock moved gives 14.00, so a
            // running time is recovered from the wall clock.
            assertScreen(controller.get(), "00:14.00", "Tap to pause");
        }
    }

    @Test
    public void timeIsColouredFromItsHighestNonZeroUnit() {
        try (ActivityController<MainActivity> controller = launch()) {
            MillisecondsChronometer chronometer = controller.get().findViewById(R.id.chronometer);
            int colour = app.getColor(R.color.colorText);
            long now = SystemClock.elapsedRealtime();
            // 3,723,456 ms is 1 h 2 min 3.456 s. Hours appear once they are non-zero, hundredths
            // are cut rather than rounded, and the colour starts at index 0.
            assertDisplay(chronometer, now - 3_723_456, "01:02:03.45", 0, colour);
            // 62,000 ms is 1 min 2 s. The minutes are non-zero, so the whole "01:02.00" is
            // coloured.
            assertDisplay(chronometer, now - 62_000, "01:02.00", 0, colour);
            // 5,200 ms has zero minutes, so the colour begins at index 3, skipping "00:".
            assertDisplay(chronometer, now - 5_200, "00:05.20", 3, colour);
            // 450 ms has only hundredths, so the colour begins at index 6.
            assertDisplay(chronometer, now - 450, "00:00.45", 6, colour);
            // Zero has no non-zero unit, so the whole text takes the second colour instead.
            assertDisplay(chronometer, now, "00:00.00", 0, app.getColor(R.color.subcolorText));
        }
    }

    private static void assertDisplay(MillisecondsChronometer chronometer, long base, String time,
                                      int colouredFrom, int colour) {
        // setBase redraws the text at once, so getText reflects the new base without idling.
        chronometer.setBase(base);
        Spanned text = (Spanned) chronometer.getText();
        assertEquals(time, text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one colour span, running from the given start to the end of the text.
        assertEquals(1, spans.length);
        assertEquals(colouredFrom, text.getSpanStart(spans[0]));
        assertEquals(text.length(), text.getSpanEnd(spans[0]));
        assertEquals(colour, spans[0].getForegroundColor());
    }

    @Test
    public void chronometerShowsItsBaseAndTicksWhileRunningAndShown() {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            MillisecondsChronometer chronometer = activity.findViewById(R.id.chronometer);
            int[] ticks = {0};
            chronometer.setOnChronometerTickListener(c -> ticks[0]++);
            chronometer.setBase(SystemClock.elapsedRealtime() - 5_000);
            // Setting the base updates the text and fires one tick even while stopped.
            assertEquals("00:05.00", chronometer.getText().toString());
            assertEquals(1, ticks[0]);
            tap(activity, R.id.main_layout);
            advance(500);
            // Starting and running for 500 ms add 11 ticks, bringing the total to 12.
            assertEquals(12, ticks[0]);
            chronometer.setVisibility(View.GONE);
            advance(500);
            // A GONE chronometer keeps time but does not tick.
            assertEquals(12, ticks[0]);
            tap(activity, R.id.main_layout);
            chronometer.setVisibility(View.VISIBLE);
            advance(500);
            // Paused before being shown again, so becoming visible starts no ticks.
            assertEquals(12, ticks[0]);
        }
    }

    @Test
    public void darkChosenWithOkIsSavedAppliedAndLaunchedIn() {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity first = controller.get();
            chooseTheme(first, 0, 2, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Dark", prefs.getString(app.getString(R.string.saved_selectedTheme), null));
            // OK applies the choice at once, which recreates the activity.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // The controller now holds the recreated activity.
            assertNotSame(first, controller.get());
            // The text colour the test expects under the night theme.
            assertEquals(0xFFA0A0A0, ((TextView) controller.get().findViewById(R.id.chronometer)).getCurrentTextColor());
        }
        // Stands for a fresh process: the launch below must reapply Dark from preferences.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        try (ActivityController<MainActivity> controller = launch()) {
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertEquals(0xFFA0A0A0, ((TextView) controller.get().findViewById(R.id.chronometer)).getCurrentTextColor());
            // The dialog opens with the saved Dark (index 2) checked; cancel leaves it saved.
            chooseTheme(controller.get(), 2, 2, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void cancelDropsTheChosenTheme() {
        try (ActivityController<MainActivity> controller = launch()) {
            chooseTheme(controller.get(), 0, 1, DialogInterface.BUTTON_NEGATIVE);
            // Cancel saves nothing and leaves the night mode untouched.
            assertNull(prefs.getString(app.getString(R.string.saved_selectedTheme), null));
            assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
            // OK with nothing chosen now keeps System default, not the cancelled Light
            tap(controller.get(), R.id.theme_imageView);
            click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("System default", prefs.getString(app.getString(R.string.saved_selectedTheme), null));
        }
    }

    @Test
    public void yesOnThePromptAtFiveStartsOpensTheStoreAndMarksRated() {
        // Seeds the start counter so that this launch reaches the prompt.
        prefs.edit().putInt(app.getString(R.string.saved_app_start_counter), 5).commit();
        assertTrue(launchAnsweringPrompt(DialogInterface.BUTTON_POSITIVE));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store app URI with the package id comes first.
        assertEquals(Uri.parse("market://details?id=ixdevex.easystopwatch"), store.getData());
        assertTrue(prefs.getBoolean(app.getString(R.string.saved_app_rated), false));
    }

    @Test
    public void storeFallsBackToTheWebPageWithoutAStoreApp() {
        prefs.edit().putInt(app.getString(R.string.saved_app_start_counter), 5).commit();
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=ixdevex.easystopwatch"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checks on, starting an intent that nothing resolves fails, so the market URI fails
        // and only the https page, registered to a browser, can open.
        shadowOf(app).checkActivities(true);
        assertTrue(launchAnsweringPrompt(DialogInterface.BUTTON_POSITIVE));
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void noStopsThePromptAndLaterAsksAtTheNextMultipleOfFive() {
        prefs.edit().putInt(app.getString(R.string.saved_app_start_counter), 5).commit();
        // Here the neutral button closes the prompt without marking the app as rated.
        assertTrue(launchAnsweringPrompt(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(prefs.getBoolean(app.getString(R.string.saved_app_rated), true));
        for (int count = 6; count < 10; count++) {
            // The next four launches show no prompt.
            assertFalse(launchAnsweringPrompt(DialogInterface.BUTTON_NEGATIVE));
        }
        // The fifth launch prompts again, and the negative button marks the app as rated without
        // opening the store.
        assertTrue(launchAnsweringPrompt(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(prefs.getBoolean(app.getString(R.string.saved_app_rated), false));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once rated, no further launches prompt.
        for (int count = 11; count <= 15; count++) {
            assertFalse(launchAnsweringPrompt(DialogInterface.BUTTON_NEGATIVE));
        }
    }

    @Test
    public void stopsAfterAThemeRecreateGoOnFromTheStoredCount() {
        prefs.edit().putInt(app.getString(R.string.saved_app_start_counter), 3).commit();
        try (ActivityController<MainActivity> controller = launch()) {
            chooseTheme(controller.get(), 0, 2, DialogInterface.BUTTON_POSITIVE);
        }
        // Both the launch and the recreate from choosing Dark count as starts: 3 + 1 + 1 = 5.
        assertEquals(5, prefs.getInt(app.getString(R.string.saved_app_start_counter), 0));
    }
}

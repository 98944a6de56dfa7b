/*
 * Drives the single stopwatch screen. Taps on the main layout start or pause the
 * MillisecondsChronometer, the reset icon clears it, and a help line mirrors the timer state that
 * the chronometer writes to shared preferences under INSTANCE_TIMER_STATE. The same preferences
 * file also holds the chosen theme label, a stop counter and a rated flag, which together decide
 * when the rating dialog appears. The theme label is read and applied before super.onCreate,
 * changed through a single-choice dialog, and turned into an AppCompat night mode by
 * applyThemeSetting. A static flag set on night-mode configuration changes keeps the rating check
 * from running when the activity is recreated.
 */
package ixdevex.easystopwatch;

import a1.f_2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private MillisecondsChronometer chronometer;
    private TextView helpTextView;
    /**
     * Theme label as shown in the dialogs (the system default, light or dark string); between an
     * item pick and OK or Cancel it holds the uncommitted choice.
     */
    private CharSequence selectedTheme;
    /**
     * Last stop count read or written; it is only used inside incrementStartCount and
     * checkRatingPrompt.
     */
    private int startCount;
    /**
     * Static so it outlives the instance that recreate() discards; the new instance reads it in
     * onCreate and then clears it.
     */
    private static boolean configurationChanging;
    private AdView adView;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // Sets the default night mode before AppCompat's onCreate runs, so the activity starts in
        // the saved theme.
        loadThemePreference();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        loadAd();

        FirebaseAnalytics.getInstance(this);

        // Keep the screen on while the stopwatch is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Init the view
        chronometer = findViewById(R.id.chronometer);
        helpTextView = findViewById(R.id.help_textView);
        findViewById(R.id.reset_imageView).setOnClickListener(this::onResetClicked);
        findViewById(R.id.main_layout).setOnClickListener(this::onMainLayoutClicked);

        // Rebuilds the running or paused state from preferences before the help text reads that
        // same state key.
        chronometer.restoreState();
        updateHelpText();
        findViewById(R.id.theme_imageView).setOnClickListener(this::onThemeIconClicked);

        // Prompts only on a fresh launch: not after the recreate triggered by
        // onConfigurationChanged, and not when saved instance state is being restored.
        if (!configurationChanging && savedInstanceState == null) {
            checkRatingPrompt();
        }
        configurationChanging = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Set before recreate() so the next onCreate skips the rating check.
        configurationChanging = true;

        int newTheme = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // UI_MODE_NIGHT_UNDEFINED leaves the activity as it is.
        if (newTheme == Configuration.UI_MODE_NIGHT_YES ||
                newTheme == Configuration.UI_MODE_NIGHT_NO) {
            recreate();
        }
    }

    private void loadAd() {
        Thread adLoaderThread = new Thread() {
            @Override
            public void run() {
                // Find the ad view
                adView = findViewById(R.id.adView);

                // Build a default ad request
                final f_2 adRequest = new f_2.a_2().c();

                // The next steps must be done on the UI thread
                MainActivity.this.runOnUiThread(() -> {
                    // Load the ad objects asynchronously
                    adView.b(adRequest);
                });
            }
        };
        adLoaderThread.start();
    }

    /**
     * A value other than 0, 1 or 2 leaves the previous text in place.
     */
    private void updateHelpText() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
        // Timer state: 0 stopped, 1 paused, 2 running
        int timerState = sharedPreferences.getInt("INSTANCE_TIMER_STATE", 0);
        switch(timerState) {
            case 0:
                helpTextView.setText(getString(R.string.Tap_to_start));
                break;
            case 1:
                helpTextView.setText(getString(R.string.Tap_to_resume));
                break;
            case 2:
                helpTextView.setText(getString(R.string.Tap_to_pause));
                break;
        }
    }

    /**
     * Stopped (0) and paused (1) both go to start(), which resumes from any stored pause offset;
     * only running (2) pauses.
     */
    private void onMainLayoutClicked(View v) {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
        int timerState = sharedPreferences.getInt("INSTANCE_TIMER_STATE", 0);

        if (timerState != 2) {
            chronometer.start();
        } else {
            chronometer.pause();
        }

        // The chronometer writes its new state with apply(), which updates the in-memory
        // preferences at once, so this read already sees the new state.
        updateHelpText();
    }

    private void onResetClicked(View v) {
        chronometer.reset();
        updateHelpText();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Counts stops rather than launches: each time the activity leaves the foreground, the
        // stored counter goes up by one.
        incrementStartCount();
    }

    /**
     * Writes the stored count plus one, with checkRatingPrompt's default, so every instance goes
     * on from it.
     */
    private void incrementStartCount() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
        startCount = sharedPref.getInt(getString(R.string.saved_app_start_counter), 1) + 1;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.saved_app_start_counter), startCount);
        editor.apply();
    }

    private void checkRatingPrompt() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
        startCount = sharedPref.getInt(getString(R.string.saved_app_start_counter), 1);
        boolean appRated = sharedPref.getBoolean(getString(R.string.saved_app_rated), false);
        // Example: on a fresh install this reads the default 1, and stops then write 2, 3, 4 and
        // 5. The next fresh launch after the counter reaches 5 prompts, and so does any later
        // multiple of 5, until the rated flag is true.
        if (!appRated && startCount % 5 == 0) {
            showRatingDialog();
        }
    }

    private void onThemeIconClicked(View view) {
        showThemeDialog();
    }

    /**
     * Later stores false, so the prompt returns at the next multiple of five; Yes and No both
     * store true, and checkRatingPrompt then never prompts again.
     */
    private void onRatingDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                saveRatedFlag(false);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                openPlayStore();
                // fall through: opening the store also marks the app as rated
            case DialogInterface.BUTTON_NEGATIVE:
                saveRatedFlag(true);
                break;
        }
    }

    private void saveRatedFlag(boolean status) {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.saved_app_rated), status);
        editor.apply();
    }

    private void showRatingDialog() {
        // One listener serves all three buttons; onRatingDialogClick tells them apart by the
        // button constant.
        final DialogInterface.OnClickListener listener = this::onRatingDialogClick;

        ContextThemeWrapper ctw = new ContextThemeWrapper( MainActivity.this, R.style.AlertDialog );
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(getString(R.string.ratingTitleMsg))
                .setMessage(getString(R.string.ratingBodyMsg))
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener)
                .setNeutralButton(getString(R.string.later), listener)
                .show();
    }

    private void loadThemePreference() {
        // System default is only offered from Android 10 (Q) on, so older devices fall back to the
        // light label.
        String systemDefaultTheme = getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                R.string.system_default : R.string.light);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
        // The theme is stored as its display string, so applyThemeSetting matches it by text.
        selectedTheme = sharedPreferences.getString(getString(R.string.saved_selectedTheme), systemDefaultTheme);
        applyThemeSetting();
    }

    /**
     * Tries the store app's market: scheme first; if no activity handles it, the same details page
     * is opened through its https address.
     */
    private void openPlayStore() {

        try {
            Intent deepScheme = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format("%s?id=%s", "market://details", getPackageName())));
            startActivity(deepScheme);
        } catch (ActivityNotFoundException ex) {
            Intent webScheme = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format("%s?id=%s", "https://play.google.com/store/apps/details", getPackageName())));
            startActivity(webScheme);
        }
    }

    private void showThemeDialog() {
        // Item order matters: the index the dialog reports is mapped back to a label through this
        // list. On Q and above the order is system default 0, light 1, dark 2.
        final ArrayList<CharSequence> themeItems = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            themeItems.add(getString(R.string.system_default));
        }
        themeItems.add(getString(R.string.light));
        themeItems.add(getString(R.string.dark));
        final DialogInterface.OnClickListener listener = this::onThemeDialogClicked;
        // Captures the list so a picked index can be turned back into its label.
        final DialogInterface.OnClickListener selectionListener = (DialogInterface dialog, int index) ->
                onThemeItemSelected(themeItems, dialog, index);
        String defaultValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getString(R.string.system_default) : getString(R.string.light);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
        selectedTheme = sharedPreferences.getString(getString(R.string.saved_selectedTheme), defaultValue);
        // Example: below Q the list is light, dark, so a saved dark label gives index 1. A label
        // that is not in the list gives -1, and then no item is checked.
        int defaultThemeItemIndex = themeItems.lastIndexOf(selectedTheme);

        CharSequence[] itemsArray = new CharSequence[themeItems.size()];
        ContextThemeWrapper ctw = new ContextThemeWrapper( MainActivity.this, R.style.AlertDialog );
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(getString(R.string.chooseTheme))
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(R.string.cancel), listener)
                .setSingleChoiceItems(themeItems.toArray(itemsArray),
                        defaultThemeItemIndex,
                        selectionListener).show();
    }

    /**
     * Only records the pick; nothing is saved or applied until OK is pressed.
     */
    private void onThemeItemSelected(ArrayList<CharSequence> themeItems, DialogInterface dialog, int which) {
        selectedTheme = themeItems.get(which);
    }

    private void onThemeDialogClicked(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel drops the pick by rebuilding the label from the night mode currently in
                // force.
                setThemeFromMode(AppCompatDelegate.getDefaultNightMode());
                break;
            case DialogInterface.BUTTON_POSITIVE:
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Saved before it is applied; loadThemePreference reads this value back in the
                // next onCreate.
                editor.putString(getString(R.string.saved_selectedTheme), selectedTheme.toString());
                editor.apply();
                applyThemeSetting();
                break;
        }
    }

    private void applyThemeSetting() {
        final int mode;
        // Any label that matches neither system default nor dark maps to light (MODE_NIGHT_NO).
        if (selectedTheme.toString().equals(getString(R.string.system_default))) {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        } else if (selectedTheme.toString().equals(getString(R.string.dark))) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        }
        // Skips the call when the mode is already set, so reapplying the same theme in onCreate
        // changes nothing.
        if (mode != AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    /**
     * Modes other than the three handled ones, such as MODE_NIGHT_UNSPECIFIED, return early and
     * leave selectedTheme as it was.
     */
    private void setThemeFromMode(int nightMode) {
        int resId;
        switch (nightMode) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                resId = R.string.light;
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                resId = R.string.dark;
                break;
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                resId = R.string.system_default;
                break;
            default:
                return;
        }
        selectedTheme = getString(resId);
    }
}

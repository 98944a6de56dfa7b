/*
 * Measures elapsed time as SystemClock.elapsedRealtime minus the field base, and keeps its
 * stopped, paused or running state in shared-preference keys so that a new instance can rebuild
 * base. start, pause and reset write those keys and then call the same private helpers that
 * restoreState uses, so a fresh launch and a live tap take the same path. A paused run is stored
 * as a negative offset (base minus now), which the next start adds back onto the new base. While
 * the view is running and visible, a self-reposting Runnable redraws the text every 50 ms and
 * notifies an optional tick listener.
 */
package ixdevex.easystopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * Text view that shows elapsed time to hundredths. Its state lives in shared preferences so it
 * survives restarts. The start time is stored as a System.currentTimeMillis reading, which goes on
 * across a reboot; the view itself counts on SystemClock.elapsedRealtime, which restarts at boot.
 */
public class MillisecondsChronometer extends AppCompatTextView {

    /**
     * Instant on the elapsedRealtime clock that the display counts from; the shown time is now
     * minus base.
     */
    private long base;
    /**
     * True only between startFromSaved and the next pause or reset.
     */
    private boolean running;
    /**
     * Whether tickRunnable is currently posted; updateTicking keeps it in step with running and
     * visibility.
     */
    private boolean ticking;
    /**
     * False until the window reports VISIBLE, and again after detach, so the view does not tick
     * before it is on screen.
     */
    private boolean windowVisible;
    private MillisecondsChronometer.OnChronometerTickListener tickListener;
    private Context context;
    /**
     * Negative elapsed time at the last pause (base minus now), or 0 after reset.
     */
    private long pausedDuration;

    private final Runnable tickRunnable = new Runnable() {
        public void run() {
            if (ticking) {
                updateDisplay(SystemClock.elapsedRealtime());
                dispatchTick();
                // Reposts itself every 50 ms while ticking; removeCallbacks in updateTicking ends
                // the chain.
                MillisecondsChronometer.this.postDelayed(tickRunnable, 50L);
            }
        }
    };

    public MillisecondsChronometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public MillisecondsChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Shows 00:00.00 until restoreState or a tap moves base.
        initBase();
    }

    public void restoreState() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE);
        // Timer state: 0 stopped, 1 paused, 2 running
        int timerState = sharedPreferences.getInt("INSTANCE_TIMER_STATE", 0);
        // State 0, or any unknown value, leaves the zero display set by initBase.
        switch (timerState) {
            case 2:
                startFromSaved();
                break;
            case 1:
                resumeFromPause();
                break;
        }
    }

    public void start() {
        // State and wall-clock start are written before startFromSaved reads them back, and the
        // stored pause offset is left in place so the run resumes from it.
        saveState(2);
        saveTimeBase();
        startFromSaved();
    }

    public void pause() {
        // Example: paused after 10 s, savePausedTime stores -10000; resumeFromPause then sets base
        // to now - 10000, so the display freezes at 00:10.00.
        saveState(1);
        savePausedTime();
        resumeFromPause();
    }

    public void reset() {
        running = false;
        saveState(0);
        // With base set to now the display reads 00:00.00, and clearing the stored start and pause
        // offset makes the next start() count from zero.
        base = SystemClock.elapsedRealtime();
        clearSavedState();
        updateTicking();
        updateDisplay(base);
    }


    public CharSequence getAccessibilityClassName() {
        return MillisecondsChronometer.class.getName();
    }

    public long getBase() {
        return this.base;
    }

    public OnChronometerTickListener getOnChronometerTickListener() {
        return this.tickListener;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.windowVisible = false;
        this.updateTicking();
    }

    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.updateTicking();
    }

    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.windowVisible = visibility == View.VISIBLE;
        this.updateTicking();
    }

    public void setBase(long base) {
        // Changes only the in-memory base; nothing is saved, so restoreState or the next start
        // replaces it.
        this.base = base;
        this.dispatchTick();
        this.updateDisplay(SystemClock.elapsedRealtime());
    }

    public void setOnChronometerTickListener(MillisecondsChronometer.OnChronometerTickListener listener) {
        this.tickListener = listener;
    }

    private void clearSavedState() {
        saveState(0);
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.context.getString(R.string.app_preferences), Context.MODE_PRIVATE).edit();
        editor.remove("INSTANCE_TIME_WHEN_PAUSDED");
        editor.remove("INSTANCE_TIME_BASE");
        editor.apply();
        pausedDuration = 0;
    }

    private void initBase() {
        this.base = SystemClock.elapsedRealtime();
        updateDisplay(this.base);
    }

    private void resumeFromPause() {
        // When the key is missing, the fallback leaves base where it was.
        pausedDuration = context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE).
                getLong("INSTANCE_TIME_WHEN_PAUSDED", this.base - SystemClock.elapsedRealtime());
        this.base = SystemClock.elapsedRealtime() + pausedDuration;
        this.running = false;
        this.updateTicking();
        this.updateDisplay(SystemClock.elapsedRealtime());
    }

    private void saveTimeBase() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.context.getString(R.string.app_preferences), Context.MODE_PRIVATE).edit();
        editor.putLong("INSTANCE_TIME_BASE", System.currentTimeMillis());
        editor.apply();
    }

    private void saveState(int state) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.context.getString(R.string.app_preferences), Context.MODE_PRIVATE).edit();
        editor.putInt("INSTANCE_TIMER_STATE", state);
        editor.apply();
    }

    private void savePausedTime() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.context.getString(R.string.app_preferences), Context.MODE_PRIVATE).edit();
        editor.putLong("INSTANCE_TIME_WHEN_PAUSDED", this.base - SystemClock.elapsedRealtime());
        editor.apply();
    }

    private void startFromSaved() {
        this.running = true;
        // Converts the saved wall-clock start onto the elapsedRealtime clock: base = now_elapsed -
        // (now_wall - saved_wall). Example: a start 30 s ago by the wall clock gives base = now -
        // 30000, even in a new process.
        this.base = SystemClock.elapsedRealtime() - System.currentTimeMillis() + context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE).
                getLong("INSTANCE_TIME_BASE", System.currentTimeMillis());
        pausedDuration = context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE).
                getLong("INSTANCE_TIME_WHEN_PAUSDED", 0);
        // Adding the negative pause offset pushes base further back. For example, 10 s before the
        // pause and 5 s since start() give base = now - 15000, shown as 00:15.00.
        this.base += pausedDuration;
        this.updateTicking();
    }

    private void updateTicking() {
        // isShown also checks the visibility of ancestor views, which is why onVisibilityChanged
        // calls here.
        boolean shouldTick = windowVisible && running && isShown();
        // Acts only on a change, so repeated calls never post the runnable twice.
        if (shouldTick != ticking) {
            if (shouldTick) {
                updateDisplay(SystemClock.elapsedRealtime());
                dispatchTick();
                this.postDelayed(tickRunnable, 50L);
            } else {
                removeCallbacks(tickRunnable);
            }
            ticking = shouldTick;
        }
    }


    private synchronized void updateDisplay(long now) {
        long seconds, minutes, hours, hundredths, elapsed = now - base;
        // Absolute value, so a negative difference is shown by its size.
        elapsed = Math.abs(elapsed);
        // Example: 3,723,456 ms gives 1 h, 2 min, 3 s and 45 hundredths, shown as 01:02:03.45.
        // Under an hour the hours field is dropped, so 65,432 ms shows 01:05.43.
        hours = elapsed / (3600 * 1000);
        elapsed -= hours * (3600 * 1000);
        minutes = elapsed / (60 * 1000);
        elapsed -= minutes * (60 * 1000);
        seconds = elapsed / 1000;
        elapsed -= seconds * 1000;
        hundredths = elapsed / 10;


        String text;
        if (hours > 0) {
            text = String.format("%02d:%02d:%02d.%02d", hours, minutes, seconds, hundredths);
        }
        else{
            text = String.format("%02d:%02d.%02d", minutes, seconds, hundredths);
        }

        Spannable span = new SpannableString(text);

        // Colors the text from the first non-zero unit on. With only seconds set, as in 00:05.43,
        // the span starts after the colon, so the leading 00: keeps the view's own color; when
        // every unit is zero, subcolorText covers the whole text.
        if (hours > 0) {
            ForegroundColorSpan foreGroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorText));
            span.setSpan(foreGroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (minutes > 0) {
            ForegroundColorSpan foreGroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorText));
            span.setSpan(foreGroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (seconds > 0) {
            ForegroundColorSpan foreGroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorText));
            span.setSpan(foreGroundColorSpan, text.indexOf(":") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (hundredths > 0) {
            ForegroundColorSpan foreGroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorText));
            span.setSpan(foreGroundColorSpan, text.indexOf(".") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ForegroundColorSpan foreGroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.subcolorText));
            span.setSpan(foreGroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(span);
    }

    /**
     * Called on each tick and by setBase; does nothing when no listener is set.
     */
    void dispatchTick() {
        if (tickListener != null) {
            tickListener.onChronometerTick(this);
        }
    }

    public interface OnChronometerTickListener {
        void onChronometerTick(MillisecondsChronometer chronometer);
    }
}

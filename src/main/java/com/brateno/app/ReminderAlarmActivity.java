/*
 * Shows a full-screen alarm screen for the reminder whose token arrived in the launching intent,
 * and keeps it only while ReminderPlayback.currentAlarm() reports that same token. updateDisplay
 * is the central step: onCreate, onNewIntent and handled key presses all call it, and onStart runs
 * refreshTask. It either fills in the title and hint text or closes the screen. Volume key presses
 * go to volumeKeyGuard first. Once a press it tracks is marked consumed and the alarm is no longer
 * current, an ended message stays up for three seconds before the activity finishes.
 */
package com.brateno.app;

import input.VolumeKeyGuard;

import kotlin.jvm.internal.Intrinsics;

import callbacks.ScreenRefresher;

import app.channel.AlarmWindowFlags;
import app.channel.Press;
import app.channel.ServiceLookup;
import app.channel.StopButtonListener;
import app.channel.ValueMapper;

import kotlin.text.StringsKt;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import reminders.ReminderPlayback;

public final class ReminderAlarmActivity extends Activity {
    /**
     * Token of the alarm this screen belongs to; it is compared with the "token" entry of the
     * current alarm map on every refresh.
     */
    public String token;
    /**
     * Elapsed-realtime moment the ended message first appeared, with 0 meaning no countdown has
     * started; a matching alarm resets it to 0.
     */
    public long endingStartMillis;
    /**
     * Null until onCreate builds the views, so refresh paths reached before that fail the
     * lateinit-style checks.
     */
    public TextView titleView;
    public TextView detailView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final VolumeKeyGuard volumeKeyGuard;
    public final ScreenRefresher refreshTask;

    public ReminderAlarmActivity() {
        // The numeric arguments are passed through to the helper classes as they stand.
        this.volumeKeyGuard = new VolumeKeyGuard(new ServiceLookup(3, this), new ValueMapper(4));
        this.refreshTask = new ScreenRefresher(12, this);
    }

    /**
     * Converts density-independent units to pixels by truncating the product, so 28 at density
     * 2.75 gives 77, not 77.0 rounded up.
     */
    public final int dp(int value) {
        return (int) (value * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns true while the screen should stay visible and false once it has called finish.
     */
    public final boolean updateDisplay() {
        Map state = ReminderPlayback.currentAlarm();

        // Only an alarm whose token equals ours is shown; a null token, no current alarm or a
        // different alarm falls through to the ending path.
        if (this.token != null && state != null && Intrinsics.areEqual(state.get("token"), this.token)) {
            this.endingStartMillis = 0L;
            if (this.titleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("title");
                throw null;
            }
            this.titleView.setText((CharSequence) state.get("title"));
            if (this.detailView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("detail");
                throw null;
            }

            // The hint text is built from one of two fixed strings chosen by mode, an extra line
            // for the "advance" type, and any non-blank warning, separated by blank lines.
            List<String> details = new ArrayList<>();
            if (Intrinsics.areEqual(state.get("mode"), "ring")) {
                details.add("\u54cd\u94c3\u53ef\u624b\u52a8\u7ed3\u675f\uff0c\u4e5f\u53ef\u6309\u97f3\u91cf+\u6216-\u952e\u7ed3\u675f");
            } else {
                details.add("\u6309\u97f3\u91cf\u52a0\u6216\u97f3\u91cf\u51cf\uff0c\u4e5f\u53ef\u7ed3\u675f\u672c\u6b21\u63d0\u9192");
            }

            if (Intrinsics.areEqual(state.get("type"), "advance")) {
                details.add("\u7ed3\u675f\u672c\u6b21\u63d0\u524d\u63d0\u9192\uff0c\u4e0d\u5f71\u54cd\u4e4b\u540e\u7684\u5230\u70b9\u63d0\u9192");
            }

            String warning = (String) state.get("warning");
            if (warning != null && !StringsKt.isBlank(warning)) {
                details.add(warning);
            }

            this.detailView.setText(String.join("\n\n", details));
            return true;
        }

        // A consumed volume key press is taken as proof that the user ended this alarm, which
        // earns the short ended message instead of an immediate close.
        boolean anyConsumed = false;
        for (Press press : this.volumeKeyGuard.presses.values()) {
            if (press.consumed) {
                anyConsumed = true;
                break;
            }
        }

        if (anyConsumed) {
            long now = SystemClock.elapsedRealtime();
            // Only the first refresh after the alarm disappears starts the countdown, so repeated
            // refreshes do not extend it.
            if (this.endingStartMillis == 0L) {
                this.endingStartMillis = now;
            }

            // Briefly show the ended message before closing
            if (now - this.endingStartMillis < 3000L) {
                if (this.detailView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("detail");
                    throw null;
                }
                this.detailView.setText("\u672c\u6b21\u63d0\u9192\u5df2\u7ed3\u675f");
                return true;
            }
        }

        // Reached when no consumed press exists or the three seconds have passed.
        this.finish();
        return false;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        int keyCode = event.getKeyCode();
        int eventAction = event.getAction();
        int keyRepeat = event.getRepeatCount();
        long downTime = event.getDownTime();
        // The guard receives key code, down time, action and repeat count; when it claims the
        // event, the screen refreshes at once so the ended message can appear, and the event is
        // not passed on.
        if (this.volumeKeyGuard.handleKey(keyCode, downTime, eventAction, keyRepeat)) {
            this.updateDisplay();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = this.getIntent().getStringExtra("token");
        this.token = token;
        // A missing token, or one that differs from the current alarm, skips building the views
        // and finishes. onStart then skips refreshTask because the activity is finishing.
        if (token != null) {
            Map state = ReminderPlayback.currentAlarm();
            if (token.equals(state != null ? (String) state.get("token") : null)) {
                // From API 27 the window flags are set through the AlarmWindowFlags helpers; older
                // releases add the equivalent window flags directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    AlarmWindowFlags.showOverLockScreen(this);
                    AlarmWindowFlags.turnScreenOn(this);
                } else {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }

                // Keeps the display awake for as long as this window is visible, whatever the API
                // level.
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                LinearLayout root = new LinearLayout(this);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setGravity(Gravity.CENTER);
                // Padding is given in dp so the spacing stays the same size across screen
                // densities.
                root.setPadding(this.dp(28), this.dp(36), this.dp(28), this.dp(36));

                TextView titleText = new TextView(this);
                titleText.setTextSize(26.0F);
                titleText.setGravity(Gravity.CENTER);
                titleText.setTextColor(Color.rgb(24, 40, 31));
                this.titleView = titleText;

                TextView detailText = new TextView(this);
                detailText.setTextSize(16.0F);
                detailText.setGravity(Gravity.CENTER);
                detailText.setTextColor(Color.rgb(24, 40, 31));
                detailText.setPadding(0, this.dp(20), 0, this.dp(24));
                this.detailView = detailText;

                if (this.titleView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("title");
                    throw null;
                }
                root.addView(this.titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (this.detailView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("detail");
                    throw null;
                }
                root.addView(this.detailView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                Button stopButton = new Button(this);
                stopButton.setText("\u7ed3\u675f");
                stopButton.setContentDescription("\u7ed3\u675f\u672c\u6b21\u63d0\u9192");
                stopButton.setTextSize(16.0F);
                stopButton.setTypeface(stopButton.getTypeface(), Typeface.BOLD);
                stopButton.setMinWidth(this.dp(96));
                stopButton.setMinHeight(this.dp(48));
                stopButton.setPadding(this.dp(16), 0, this.dp(16), 0);
                stopButton.setBackgroundResource(R.drawable.rounded_button_background);
                // Clearing the tint keeps the drawable's own colors instead of letting the theme's
                // button tint recolor them.
                stopButton.setBackgroundTintList(null);
                stopButton.setTextColor(Color.WHITE);
                stopButton.setOnClickListener(new StopButtonListener(this));
                root.addView(stopButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ScrollView scrollView = new ScrollView(this);
                // fillViewport lets the centered layout stretch to the full height when content is
                // short, while long text can still scroll.
                scrollView.setFillViewport(true);
                scrollView.setBackgroundColor(Color.rgb(240, 246, 238));
                scrollView.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.setContentView(scrollView);
                // Fills in the text right away so the first frame already shows the alarm details.
                this.updateDisplay();
                return;
            }
        }

        this.finish();
    }

    @Override
    public final void onDestroy() {
        // Drops every callback and message still queued on this handler before the activity is
        // torn down.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // A new intent is adopted only if its token names the alarm currently playing; otherwise
        // it is ignored and the old token stays.
        String token = intent.getStringExtra("token");
        if (token != null) {
            Map state = ReminderPlayback.currentAlarm();
            if (token.equals(state != null ? (String) state.get("token") : null)) {
                // setIntent makes later getIntent calls return this intent rather than the one
                // that first launched the activity.
                this.setIntent(intent);
                this.token = token;
                this.updateDisplay();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A finishing activity, such as one rejected in onCreate, skips the refresh task.
        if (!this.isFinishing()) {
            this.refreshTask.run();
        }
    }

    @Override
    public final void onStop() {
        this.handler.removeCallbacksAndMessages(null);
        // Clearing the presses means that, after a restart, a refresh for an alarm that is gone
        // finds no consumed press and finishes immediately without the ended message.
        this.volumeKeyGuard.presses.clear();
        super.onStop();
    }
}

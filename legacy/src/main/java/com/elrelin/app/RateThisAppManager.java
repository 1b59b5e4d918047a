/*
 * Counts app launches in private shared preferences and, once enough launches made while connected
 * pile up, opens a chain of rating dialogs. appLaunched is the entry point. appSentToBackground
 * and appComesFromBackground store a background timestamp and treat a return after four minutes or
 * more as another launch. startRateFlow resets the counter and opens the first dialog, whose
 * buttons lead to the rate dialog or the did-not-like dialog. The flags those buttons save make
 * appLaunched return before counting, and the static isDeviceConnected flag decides whether a
 * launch counts.
 */
package com.elrelin.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Meditation.app.R;

public class RateThisAppManager {

    private final static String PREFS_NAME = "rate_app";
    private final static String PREFS_DATE_APP_SENT_BACKGROUND = "dateLastTimeAppSentToBackground";
    private final static String PREFS_DONT_SHOW_AGAIN = "dontshowagain";
    private final static String PREFS_USER_DID_RATE = "userDidRate";
    private final static String PREFS_LAUNCH_COUNT = "launchCount";
    private final static String PREFS_LAUNCHES_SINCE_LAST_PROMPT = "launchesSinceLastPrompt";
    /**
     * The counter is reset to 0 each time the prompt opens, so with 5 the dialog returns on every
     * fifth counted launch until a flag stops it.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 5;
    private final static String RATING_URL = "market://details?id=com.Meditation.app";

    /**
     * Starts true, so launches count until a caller reports no connection.
     */
    public static boolean isDeviceConnected = true;

    /**
     * Call this method when the app is starting
     */
    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = getRatePreferences(mContext);
        // Once either flag is saved, no launch is counted and no dialog opens.
        if ( prefs.getBoolean(PREFS_DONT_SHOW_AGAIN, false) || prefs.getBoolean(PREFS_USER_DID_RATE, false) ) {
            return ;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Increment the launch counter
        long launch_count = prefs.getLong(PREFS_LAUNCH_COUNT, 0) + 1;
        // This total grows on every launch, connected or not, unlike the prompt counter below.
        editor.putLong(PREFS_LAUNCH_COUNT, launch_count);
        // Get the number of launches since last time to prompt the user
        long launches_since_last_prompt = prefs.getLong(PREFS_LAUNCHES_SINCE_LAST_PROMPT, 0);

        // Only connected launches count toward the prompt. For example, with 4 stored, a connected
        // launch makes it 5 and opens the dialog, while an offline launch leaves it at 4.
        if(isDeviceConnected) {
            launches_since_last_prompt++;
            editor.putLong(PREFS_LAUNCHES_SINCE_LAST_PROMPT, launches_since_last_prompt);
        }
        // The counts are committed before the threshold check. startRateFlow then reuses this same
        // editor to reset the counter.
        editor.commit();

        // Wait at least n launches before prompting
        if (launches_since_last_prompt >= LAUNCHES_UNTIL_PROMPT)  {
            // The editor is passed down so the dialog buttons write their flags through it.
            startRateFlow(mContext, editor);
        }
    }

    /**
     * When the app is going to the background set the date when the app goes to the background
     */
    public static void appSentToBackground(Context mContext) {
        Long dateSentAppBackground = System.currentTimeMillis();

        saveTimeAppSentToBackground(mContext, dateSentAppBackground);
    }

    /**
     * When the app is coming from the background then check if the date diff between the current time is more than the one stored.
     * If so then execute the application flow
     */
    public static void appComesFromBackground(Context mContext) {
        SharedPreferences prefs = getRatePreferences(mContext);
        // A value of 0 means no pending background time: either the app was never paused, or the
        // last stay was already counted.
        Long dateAppBackground = prefs.getLong(PREFS_DATE_APP_SENT_BACKGROUND, 0);

        if(dateAppBackground != 0) {
            // Four minutes is 240000 ms. If the app was paused at T, resuming at T+239999 does
            // nothing, and resuming at T+240000 counts as a launch.
            if(System.currentTimeMillis() >= dateAppBackground + 4 * 60 * 1000) {
                appLaunched(mContext);
                // Clearing the timestamp makes one background stay count at most once, even if
                // onResume runs again before the next pause.
                saveTimeAppSentToBackground(mContext, new Long(0));
            }
        }
    }

    /**
     * The value is committed at once; appComesFromBackground reads a stored 0 as nothing pending.
     */
    private static void saveTimeAppSentToBackground(final Context mContext, Long time) {
        SharedPreferences prefs = getRatePreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_DATE_APP_SENT_BACKGROUND, time);
        editor.commit();
    }

    /**
     * Main flow to show the user the popup to rate the app
     */
    public static void startRateFlow(final Context mContext, final SharedPreferences.Editor editor) {
        // Reset the period of time to wait again for another several days of use
        editor.putLong(PREFS_LAUNCHES_SINCE_LAST_PROMPT, 0);
        // The reset is saved before the dialog shows, so counting restarts from zero whatever the
        // user picks.
        editor.commit();

        // Start the evaluation test
        showEvaluateDialog(mContext, editor);
    }

    /**
     * Shows the first question dialog. Touching outside does not close it. The love button leads
     * to the rate dialog, the ok button only closes it so counting goes on, and the not-great
     * button blocks further prompts and then explains.
     */
    public static void showEvaluateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.evaluate_app_popup);

        Button loveButton = dialog.findViewById(R.id.loveButton);
        loveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showRateDialog(mContext, editor);
            }
        });

        Button okButton = dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button notGreatButton = dialog.findViewById(R.id.notGreatButton);
        notGreatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a null editor the flag is not saved, so prompts can come back.
                if (editor != null) {
                    editor.putBoolean(PREFS_DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
                // The flag is committed before the follow-up dialog, so it holds however that
                // dialog is left.
                showDidNotLikeDialog(mContext, editor);
            }
        });

        dialog.show();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.rate_app_popup);

        Button nowButton = dialog.findViewById(R.id.nowButton);
        nowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // The flag is set before the store link is tried, so the user counts as having
                    // rated even when no app handles the link.
                    editor.putBoolean(PREFS_USER_DID_RATE, true);
                    editor.commit();
                }
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RATING_URL)));
                } catch (ActivityNotFoundException e) {
                    // No app store handles the market link
                }
                dialog.dismiss();
            }
        });

        Button laterButton = dialog.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only closes the dialog; counting has already restarted from zero.
                dialog.dismiss();
            }
        });

        Button neverButton = dialog.findViewById(R.id.neverButton);
        neverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // Stops all later prompts through the early return in appLaunched.
                    editor.putBoolean(PREFS_DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void showDidNotLikeDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dont_like_app_popup);

        TextView msgTextView = dialog.findViewById(R.id.msgTextView);
        // Makes links in the message text clickable.
        msgTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button continueButton = dialog.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The counters, flags and background timestamp all share this one private preferences file.
     */
    private static SharedPreferences getRatePreferences(Context mContext) {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

package com.elrelin.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.Meditation.app.R;
import com.google.android.gms.plus.PlusOneButton;

/**
 * Shows a +1 recommendation prompt based on launch counts stored in preferences. A return after
 * four or more minutes in the background also counts as a launch.
 */
public class RecommendThisAppManager {

    /**
     * Request code passed with the +1 intent, so its result can be told apart from others.
     */
    public final static int RECOMMEND_ACTIVITY_CODE = 999;

    private final static String PREFS_NAME = "recommend_app";
    private final static String PREFS_DATE_APP_SENT_BACKGROUND = "dateLastTimeAppSentToBackground";
    private final static String PREFS_DONT_SHOW_AGAIN = "dontshowagain";
    private final static String PREFS_USER_DID_RECOMMEND = "userDidRecommend";
    private final static String PREFS_NB_PROMPTED = "nb_prompted";
    private final static String PREFS_LAUNCHES_SINCE_LAST_PROMPT = "launchesSinceLastPrompt";
    private final static int LAUNCHES_UNTIL_FIRST_PROMPT = 2;
    private final static int LAUNCHES_BETWEEN_PROMPTS = 5;
    private final static String RECOMMEND_URL = "https://play.google.com/store/apps/details?id=com.Meditation.app";

    /**
     * While false, launches are not counted, so an offline start never brings the prompt nearer.
     */
    public static boolean isDeviceConnected = true;

    /**
     * Call this method when the app is starting
     */
    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = getPreferences(mContext);
        // Once the user has chosen never or has clicked +1, launches stop being counted and the
        // prompt never shows again.
        if ( prefs.getBoolean(PREFS_DONT_SHOW_AGAIN, false) || prefs.getBoolean(PREFS_USER_DID_RECOMMEND, false) ) {
            return ;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Get the number of launches since last time to prompt the user
        long launches_since_last_prompt = prefs.getLong(PREFS_LAUNCHES_SINCE_LAST_PROMPT, 0);
        if(isDeviceConnected) {
            launches_since_last_prompt++;
            editor.putLong(PREFS_LAUNCHES_SINCE_LAST_PROMPT, launches_since_last_prompt);
        }

        // Committed before the threshold check so the count is kept even when no prompt follows.
        editor.commit();

        long nbPrompted = prefs.getLong(PREFS_NB_PROMPTED, 0);
        // The first time to be asked is after n launches, all other occasions will happen every m launches
        if(nbPrompted == 0) {
            // The first prompt comes on the 2nd counted launch, then on every 5th launch after
            // each prompt, e.g. launches 2, 7, 12.
            if (launches_since_last_prompt >= LAUNCHES_UNTIL_FIRST_PROMPT)  {
                startRecommendFlow(mContext, editor);
            }
        } else if (launches_since_last_prompt >= LAUNCHES_BETWEEN_PROMPTS) {
            startRecommendFlow(mContext, editor);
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
        SharedPreferences prefs = getPreferences(mContext);
        Long dateAppBackground = prefs.getLong(PREFS_DATE_APP_SENT_BACKGROUND, 0);

        if(dateAppBackground != 0) {
            // Four minutes is 240000 ms, and a return after exactly that counts. A stored 0 means
            // there is nothing to check.
            if(System.currentTimeMillis() >= dateAppBackground + 4 * 60 * 1000) {
                appLaunched(mContext);
                // Clearing to 0 stops one background spell from counting twice.
                saveTimeAppSentToBackground(mContext, new Long(0));
            }
        }
    }

    private static void saveTimeAppSentToBackground(final Context mContext, Long time) {
        SharedPreferences prefs = getPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_DATE_APP_SENT_BACKGROUND, time);
        editor.commit();
    }

    /**
     * Main flow to show the user the popup to recommend the app
     */
    public static void startRecommendFlow(final Context mContext, final SharedPreferences.Editor editor) {
        // Reset the period of time to wait again after n launches
        editor.putLong(PREFS_LAUNCHES_SINCE_LAST_PROMPT, 0);
        // Increase the number of times the user has been asked
        long nbPrompted = getPreferences(mContext).getLong(PREFS_NB_PROMPTED, 0) + 1;
        // Both values are committed before the dialog shows, so a prompt closed with later or back
        // still counts and restarts the five-launch wait.
        editor.putLong(PREFS_NB_PROMPTED, nbPrompted);
        editor.commit();

        // Start recommend request popup
        showRecommendAppDialog(mContext, editor);
    }

    public static void showRecommendAppDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        // Only outside taps are blocked. The back key still closes the dialog, with the same
        // effect as later.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.recommend_app_popup);

        PlusOneButton plusOneButton = dialog.findViewById(R.id.plusOneButton);

        plusOneButton.initialize(RECOMMEND_URL, new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                // With a null editor the choice is not stored and the prompts keep coming.
                if (editor != null) {
                    editor.putBoolean(PREFS_USER_DID_RECOMMEND, true);
                    editor.commit();
                }
                ((AppCompatActivity) mContext).startActivityForResult(intent, RECOMMEND_ACTIVITY_CODE);
                dialog.dismiss();
            }
        });

        Button laterButton = dialog.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Later stores nothing, because the launch count was already reset when the dialog
                // opened.
                dialog.dismiss();
            }
        });

        Button neverButton = dialog.findViewById(R.id.neverButton);
        neverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean(PREFS_DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private static SharedPreferences getPreferences(Context mContext) {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

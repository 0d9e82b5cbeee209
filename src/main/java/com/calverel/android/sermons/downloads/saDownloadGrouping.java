/*
 * Lets the user choose how downloads are grouped from five fixed labels, storing the chosen index
 * in the default shared preferences under a key taken from resources. The two getters read that
 * index, defaulting to 4, "None", and one returns its label. chooseGrouping shows a single-choice
 * dialog whose clicks only update a static field; the index is saved and a grouping broadcast sent
 * only when the Group button is pressed.
 */
package com.calverel.android.sermons.downloads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calverel.android.goodnewsofjesus.R;

public class saDownloadGrouping {

    /**
     * Stored preferences hold an index into this array, so its order gives saved values their
     * meaning.
     */
    private static String grouping[] = new String[]{"Speaker","Church","Speaker (Reverse)","Church (Reverse)","None"};

    private static int defaultGrouping = 4;


    /**
     * Holds the dialog's current selection between a click and the Group button.
     */
    private static int lastChoice = defaultGrouping;

    public static int getChosenGrouping(Context c) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getInt(c.getResources().getString(R.string.download_last_grouping_choice), defaultGrouping);
    }

    public static String getChosenGroupingHeader(Context c) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // The stored index is used directly, so a value outside 0 to 4 would throw.
        return grouping[sharedPref.getInt(c.getResources().getString(R.string.download_last_grouping_choice), defaultGrouping)];
    }

    /**
     * Assigned by each entry method; the Group listener writes through the one set by
     * chooseGrouping.
     */
    private static SharedPreferences sharedPref = null;
    public static void chooseGrouping(final Context c) {

        sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        lastChoice = sharedPref.getInt(c.getResources().getString(R.string.download_last_grouping_choice), defaultGrouping);

        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        alert.setTitle(c.getResources().getString(R.string.download_last_grouping_title));
        // Preselects the saved choice; a click only updates lastChoice.
        alert.setSingleChoiceItems(grouping, lastChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                lastChoice = i;
            }
        });
        alert.setPositiveButton("Group", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(c.getResources().getString(R.string.download_last_grouping_choice), lastChoice );
                // commit writes synchronously, so receivers of the broadcast read the new value.
                editor.commit();

                // send global message to change group choice
                saDownloadGroupingBroadcast.broadcast(c);
            }
        });
        // Cancel leaves the saved index unchanged; lastChoice is reloaded from it next time.
        alert.setNegativeButton("Cancel", null );

        alert.show();

    }


}

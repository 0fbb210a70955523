/*
 * Shows a one-time license dialog over the given activity, which also supplies package info,
 * preferences, resources and views. show() reads a boolean from the default SharedPreferences
 * under a fixed key and returns at once if it is already true. Otherwise it builds a scrolling,
 * HTML-formatted text view inside an AlertDialog titled with the app name and version name. OK
 * stores the flag so later calls show nothing. Cancel finishes the activity and stores nothing, so
 * the dialog returns on the next call.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;

public class RCForbAndroidEula {

    /**
     * Acceptance lives only under this key and is not derived from the version code. Changing the
     * string makes every user see the dialog again, because their stored flag stays under the old
     * key.
     */
    private String EULA_KEY = "eula_32";
    /**
     * Used as the context for lookups and views, and finished when the user declines.
     */
    private Activity mActivity;

    public RCForbAndroidEula(Activity context) {
        mActivity = context;
    }

    // Read the PackageInfo
    private PackageInfo getPackageInfo() {
        // Returns null when the package manager cannot resolve this app's own package name; the
        // exception is only printed, not rethrown.
        PackageInfo pi = null;
        try {
            pi = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;

    }

    public void show() {
        // Grab the package info
        PackageInfo versionInfo = getPackageInfo();
        // Copying the key into a final local lets the anonymous OK listener capture it.
        final String eulaKey = EULA_KEY;
        // Only the version code is logged; only the version name is used, in the title.
        Log.d("Eula", "Verion Info :" + versionInfo.versionCode);

        // Retrieve shared preferences to check if the EULA has been accepted
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mActivity);
        // The false default means a fresh install, or cleared app data, counts as not yet
        // accepted.
        boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
        // When the flag is already true, show() produces no UI at all.
        if (!hasBeenShown) {

            // Show the Eula
            String title = mActivity.getString(R.string.app_name) + " v"
                    + versionInfo.versionName;

            // The text view and its scroll container are built in code rather than inflated from a
            // layout; the padding is 2 pixels on each side.
            TextView msg = new TextView(mActivity);
            msg.setPadding(2, 2, 2, 2);
            // Wrapping the text in a ScrollView lets the long license text scroll inside the
            // dialog instead of being cut off.
            ScrollView scroll = new ScrollView(mActivity);

            // The text is marked up with h1, b, u and BR tags, which Html.fromHtml below turns
            // into styled spans. The markup is not shown as raw text.
            String message = "<h1><B><u>Radio Control Framework v3 License</u></B></h1>"
                    + "<BR><BR>While RCF is free software you are not allowed to modify or distribute RCF in any form, "
                    + "without express written permission. You may direct others to http://download.acmeradio.example/ "
                    + "or http://forums.acmeradio.example/ for downloading RCF."

                    + "<BR><BR><b>Disclaimer</b><BR>This package is provided \"as is\" and without any warranty. "
                    + "Any express or implied warranties, including, but not limited to, the implied warranties of "
                    + "merchant-ability and fitness for a particular purpose are disclaimed. In no event shall the "
                    + "authors be liable to any party for any direct, indirect, incidental, special, exemplary, "
                    + "or consequential damages arising in any way out of the use or misuse of this package."

                    + "<BR><BR><b>Definitions</b><BR>This license applies to all binary and source code packages "
                    + "or products released by AcmeRadio.example. This includes, but is not limited to, RCF, "
                    + "RCFserver, RCForb, RCF for Adobe Flash, and RCF for C #, protocol and intellectual "
                    + "properties used by server and client technologies."

                    + "<BR><BR><b>Agreement</b><BR>1. Permission is hereby granted to compile, install and execute RCF, "
                    + "provided all copyright notices, source code and binary files retained, unchanged. RCF may not be "
                    + "used for commercial or government purposes. If so, you will need to purchase a commercial or "
                    + "government license from AcmeRadio.example.<BR>2. RCF may only be sold or released under any paid "
                    + "license by AcmeRadio.example. Copying fees for the transport of this Package, support fees, "
                    + "installation fees or other service fees may only be imposed by AcmeRadio.example."

                    + "<BR>3. You may not make modifications to any source code provided or a derivative from it, "
                    + "without express written permission. Source code is provided for compilation and educational "
                    + "purposes only. AcmeRadio.example maintains all copyrights and other intellectual property rights "
                    + "to any modification or derivative."

                    + "<BR>4. Any Distribution of RCF, whether as source code or binary, requires express written "
                    + "consent from AcmeRadio.example."

                    + "<BR>5. AcmeRadio.example reserves all copyrights and other intellectual property rights. "
                    + "This includes, but is not limited to, the right to modify, make available or public, "
                    + "rent out, lease, lend or otherwise distribute RCF. This does not apply as far as applicable "
                    + "law may require it or you obtain a separate license in writing. AcmeRadio.example reserves the "
                    + "right to change the terms of this Agreement at any time."

                    + "<BR>6. This Agreement will terminate automatically if you fail to comply with the limitations "
                    + "described herein. Upon termination, you must destroy all copies of RCF (source code and binary "
                    + "forms), within 48 hours."

                    + "<BR><BR>Copyrights"
                    + "<BR>Radio Control Framework"
                    + "<BR>Copyright 2005-2012 AcmeRadio.example"
                    + "<BR>John Sample, Po Box 100, Example City, XX 00000-0000"
                    + "<BR>http://www.acmeradio.example/" + "<BR>";

            msg.setText(Html.fromHtml(message));
            // A fixed background is set on the text view itself, independent of whatever
            // background the dialog theme supplies.
            msg.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Add the text-message to the scroll-view
            scroll.addView(msg);

            // The dialog has a title, the scroll view as its body and two buttons; its only
            // persistent effect is the preference write done by OK.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface,
                                        int i) {

                                    // Mark this version as read.
                                    SharedPreferences.Editor editor = prefs
                                            .edit();
                                    // Writes true under the same key that show() checks, so every
                                    // later call returns early.
                                    editor.putBoolean(eulaKey, true);
                                    // commit() writes synchronously before the dialog is
                                    // dismissed, so the flag is already on disk even if the
                                    // process ends right after; its boolean result is ignored.
                                    editor.commit();
                                    dialogInterface.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Declining finishes the activity without writing the flag.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close the activity as they have declined
                                    // the EULA
                                    mActivity.finish();

                                }

                            });
            // show() does not block: this returns while the dialog is still visible. Dismissing it
            // with Back runs neither listener, so nothing is stored and the activity stays open.
            builder.create().show();
        }
    }
}

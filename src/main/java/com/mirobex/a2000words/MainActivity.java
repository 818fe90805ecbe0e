/*
 * Starting the activity schedules the reminder alarm, on or off according to Prefs.shownotify.
 */
package com.mirobex.a2000words;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotifyHelper.scheduleAlarm(this, Prefs.shownotify);
    }
}

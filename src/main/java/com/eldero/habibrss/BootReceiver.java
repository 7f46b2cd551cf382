/*
 * Starts NewsReaderService whenever the system delivers a broadcast to this receiver, and logs
 * each receipt first.
 */
package com.eldero.habibrss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("habibrss", "Boot completed");

        // start our service

        Intent in = new Intent(context, NewsReaderService.class);
        context.startService(in);

    }
}

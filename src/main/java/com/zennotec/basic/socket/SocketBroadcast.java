/*
 * Declares a broadcast receiver, registered through AndroidAnnotations, whose onReceive ignores
 * every intent it receives.
 */
package com.zennotec.basic.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.androidannotations.annotations.EReceiver;

@EReceiver
public class SocketBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Tracks screen state from broadcasts and sets the application's locked flag when the screen turns
 * off. Turning the screen back on updates screenOn but leaves locked set, and constructing the
 * receiver clears locked.
 */
package com.zenvaria.codeguard.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenReceiver extends BroadcastReceiver {

    public boolean screenOn;

    public ScreenReceiver() {
        super();
        CgApplication.getInstance().locked = false;
        screenOn = true;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            CgApplication.getInstance().locked = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        }

    }

}

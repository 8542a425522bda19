/*
 * A broadcast receiver whose constructor and onReceive do nothing with the context or intent they
 * get.
 */
package com.music.mankirtaulakhsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    public SoundboardIntentReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}

package com.music.mankirtaulakhsongs;

import android.app.Application;

/**
 * Base application of the push service's apps. No push provider is configured in this app, so it
 * adds nothing to Application.
 */
public class AirBopApplication extends Application {
}

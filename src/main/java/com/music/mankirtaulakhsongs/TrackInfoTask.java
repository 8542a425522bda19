package com.music.mankirtaulakhsongs;

import android.os.AsyncTask;

/**
 * The cancellable background lookup behind the track info dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

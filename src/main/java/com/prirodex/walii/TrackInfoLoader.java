package com.prirodex.walii;

import android.os.AsyncTask;

/**
 * Common type of the loaders behind the track-info dialog; the screens keep the running one so
 * that cancelling their progress dialog can stop it with cancel(true). Each loader reports to its listener from
 * onPostExecute, on the main thread, on success and failure alike. A cancelled loader reports
 * nothing, since AsyncTask then runs onCancelled instead.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}

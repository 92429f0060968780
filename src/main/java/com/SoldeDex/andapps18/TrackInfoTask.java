package com.SoldeDex.andapps18;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches (MetadataTask, AssetInfoTask, RemoteInfoTask). The list screens
 * keep the running fetch under this type and stop it with cancel(true); a cancelled fetch calls
 * none of its callbacks.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

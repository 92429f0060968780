package com.SoldeDex.andapps18;

/** Receives, on the main thread, the tags read by an AssetInfoTask or a RemoteInfoTask. */
interface TrackInfoCallback {

    /** @param info the tags, or null when they could not be read */
    void onTrackInfo(TrackInfo info);
}

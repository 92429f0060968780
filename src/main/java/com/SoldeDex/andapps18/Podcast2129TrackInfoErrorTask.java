package com.SoldeDex.andapps18;

import android.widget.Toast;

// Referenced classes of package com.SoldeDex.andapps18:
//            Podcast2129

final class Podcast2129TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a toast.
        mContext.removeDialog(3);
        Toast.makeText(mContext, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast2129 mContext;

    Podcast2129TrackInfoErrorTask(Podcast2129 podcast2129)
    {
        mContext = podcast2129;
    }
}

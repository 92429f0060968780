package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: the vertical list position of the
 * {@link RecyclerView} (a framework ListView) it is set on.
 */
public class LinearLayoutManager {
    RecyclerView view;

    public LinearLayoutManager(Context context) {
    }

    /** Makes the row at position the first one shown (applied at the next layout). */
    public void scrollToPosition(int position) {
        if (view != null) {
            view.setSelection(position);
        }
    }

    /** The first row whose whole height is shown, or RecyclerView.NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = view.getPaddingTop();
        int bottom = view.getHeight() - view.getPaddingBottom();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return view.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}

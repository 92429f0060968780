package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.WeakHashMap;

/**
 * Stand-in for the support library's RecyclerView: a framework {@link ListView} whose
 * {@link Adapter} makes one {@link ViewHolder} per row view and binds it to each position it shows.
 */
public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /** A hint for the real view; a ListView measures its rows either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.view = this;
    }

    /** Makes and binds the row views of a RecyclerView. */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        private final WeakHashMap<View, VH> holders = new WeakHashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** Reuses the holder of a recycled row view, or makes a new one, then binds it. */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    /** One row view and what the adapter keeps of it. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position the row was last bound to. */
        public final int getAdapterPosition() {
            return position;
        }
    }
}

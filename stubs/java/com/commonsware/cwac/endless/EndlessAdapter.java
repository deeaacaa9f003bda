// Stand-in for CommonsWare cwac-endless EndlessAdapter: wraps a ListAdapter and adds a pending row that loads more in the background.
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

    private final Context context;
    private final ListAdapter wrapped;
    private final int pendingResource;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View pendingView;
    private boolean keepOnAppending = true;
    private boolean loading;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Runs off the UI thread; false means there is nothing more to load. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Runs on the UI thread after cacheInBackground. */
    protected abstract void appendCachedData();

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    protected Context getContext() {
        return context;
    }

    public void setKeepOnAppending(boolean keep) {
        if (keep != keepOnAppending) {
            keepOnAppending = keep;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPending(int position) {
        return position >= wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (!loading) {
            loading = true;
            // Each load here runs on a new Thread, where the library uses an AsyncTask and offers
            // an onException hook. A failure is only logged: appendCachedData is skipped and
            // appending stops, as with the library's default onException returning false.
            new Thread(() -> {
                boolean more;
                Exception error = null;
                try {
                    more = cacheInBackground();
                } catch (Exception e) {
                    Log.w("EndlessAdapter", e);
                    more = false;
                    error = e;
                }
                final boolean keep = more, append = error == null;
                handler.post(() -> {
                    loading = false;
                    if (append) {
                        appendCachedData();
                    }
                    keepOnAppending = keep;
                    notifyDataSetChanged();
                });
            }).start();
        }
        if (pendingView == null) {
            pendingView = LayoutInflater.from(context).inflate(pendingResource, parent, false);
        }
        return pendingView;
    }
}

/*
 * Shows a column of index keys, each mapped to a row position in another list. Tapping a key
 * scrolls the LinearLayoutManager given to setReferenceManager so that row sits at the top. Map
 * entries become IndexScrollerModel items, kept sorted by key with case-sensitive
 * String.compareTo, so "B" sorts before "a". setData and clearData change the list on the UI
 * thread; the other mutators change it on the calling thread.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.models.IndexScrollerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

public class TestScrollAdapter extends RecyclerView.Adapter<TestScrollAdapter.NetworkingViewHolder> {
    private static final String TAG = TestScrollAdapter.class.getSimpleName();
    private List<IndexScrollerModel> data;
    private Context mContext;
    private LinearLayoutManager referenceManager;

    /**
     * Null items or keys compare equal to anything, so they don't throw NullPointerException
     * during the sort. A ConcurrentModificationException is only printed, and the list keeps
     * whatever order it has.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(data, new Comparator<IndexScrollerModel>() {
                @Override
                public int compare(IndexScrollerModel o1, IndexScrollerModel o2) {
                    if (o1 == null || o2 == null || o1.getKey() == null || o2.getKey() == null)
                        return 0;
                    return o1.getKey().compareTo(o2.getKey());
                }

            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    public TestScrollAdapter(Context context, HashMap<String, Integer> exhibitors) {
        mContext = context;
        data = new ArrayList<>();
        // HashMap iteration order is arbitrary, hence the sort right after.
        for(String key: exhibitors.keySet()){
            data.add(new IndexScrollerModel(key,exhibitors.get(key)));
        }
        sortAlphabetically();
    }

    public void setData(HashMap<String, Integer> data) {
        // The new list is built on the calling thread but swapped in, sorted and announced on the
        // UI thread. This way the RecyclerView never sees the list while it is half built.
        final List<IndexScrollerModel> newData = new ArrayList<>();
        for(String key: data.keySet()){
            newData.add(new IndexScrollerModel(key,data.get(key)));
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TestScrollAdapter.this.data = newData;
                sortAlphabetically();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends and re-sorts. Keys already present are not merged, e.g. adding "A" again gives two
     * "A" rows.
     */
    public void addData(HashMap<String, Integer> data) {
        for(String key: data.keySet()){
            this.data.add(new IndexScrollerModel(key,data.get(key)));
        }

        sortAlphabetically();
        notifyDataSetChanged();
    }

    /**
     * Not sorted: the item goes to the end until the next sorting call.
     */
    public void addData(String data, int pos) {
        this.data.add(new IndexScrollerModel(data,pos));
        notifyDataSetChanged();
    }

    public void clearData() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                data.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * List.remove throws IndexOutOfBoundsException for an invalid pos.
     */
    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Until this is set, tapping a key does nothing.
     */
    public void setReferenceManager(LinearLayoutManager layoutManager) {
        referenceManager = layoutManager;
    }

    public List<IndexScrollerModel> getData() {
        return data;
    }

    public IndexScrollerModel getSpecificData(int pos) {
        return data.get(pos);
    }

    @Override
    public NetworkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alphabet_layout, parent, false);
        NetworkingViewHolder networkingViewHolder = new NetworkingViewHolder(holderView);
        return networkingViewHolder;
    }

    @Override
    public void onBindViewHolder(final NetworkingViewHolder holder, final int position) {
        final IndexScrollerModel indexScrollerModel = data.get(position);
        holder.bindViewHolderItems(indexScrollerModel);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class NetworkingViewHolder extends RecyclerView.ViewHolder {
        TextView textViewAlphabet;

        NetworkingViewHolder(View itemView) {
            super(itemView);
            textViewAlphabet = (TextView) itemView.findViewById(R.id.tv_word);
        }

        void bindViewHolderItems(final IndexScrollerModel indexScrollerModel) {
            textViewAlphabet.setText(indexScrollerModel.getKey());
            textViewAlphabet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An offset of 0 puts the target row flush with the top. E.g. key "C" mapped
                    // to 12 scrolls row 12 to the top; a null position does nothing.
                    if (referenceManager != null && indexScrollerModel.getPos()!=null) {
                        referenceManager.scrollToPositionWithOffset(indexScrollerModel.getPos(), 0);
                    }
                }
            });
        }
    }
}

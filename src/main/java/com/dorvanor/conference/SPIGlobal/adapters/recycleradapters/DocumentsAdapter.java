/*
 * Lists event documents by name in a RecyclerView and opens a document in PdfViewActivity when its
 * name is tapped and its extension contains "pdf". The list in data can be replaced, appended to,
 * patched by key or position, removed from or cleared, and each change is followed by a notify so
 * the rows match it. The replace, clear and positional-change paths post that notify through the
 * Activity's UI thread. The append, key-match and remove paths call it directly on the calling
 * thread. onBindViewHolder passes the item at each position to DocumentViewHolder, which sets the
 * name and the click handler.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.PdfViewActivity;
import com.dorvanor.conference.SPIGlobal.models.EventDocuments;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {

    private static final String TAG = DocumentsAdapter.class.getSimpleName();

    private ArrayList<EventDocuments> data;
    private Context mContext;

    /**
     * Holds the caller's list by reference, so addData, clearData and removeData change that same
     * list until setData or setDataWithHeaders swap in a copy. The context must be an Activity for
     * the posted refreshes.
     */
    public DocumentsAdapter(final Context context, final ArrayList<EventDocuments> documentsArrayList) {
        mContext = context;
        data = documentsArrayList;
    }

    public void setData(final ArrayList<EventDocuments> data) {
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DocumentsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(final List<EventDocuments> data, final TreeSet<Integer> treeSet) {
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DocumentsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Scans the whole list rather than stopping at the first hit, so every entry whose key equals
     * the given document's key is replaced and refreshed on its own row. If none match, nothing
     * changes.
     */
    public void changeData(final EventDocuments documents) {
        for(int i = 0; i < data.size() ; i++) {
            if(data.get(i).getKey().equals(documents.getKey())) {
                data.set(i, documents);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(final List<EventDocuments> data) {
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }

    public void addData(final EventDocuments data) {
        this.data.add(data);
        this.notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DocumentsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces by position. pos must be in 0..size-1, or ArrayList.set throws
     * IndexOutOfBoundsException before any refresh is posted.
     */
    public void changeData(final EventDocuments data, int pos) {
        this.data.set(pos, data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DocumentsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lets RecyclerView animate just that row out instead of redrawing them all. For example,
     * removing pos 2 from five items leaves four, and the former items 3 and 4 shift up.
     */
    public void removeData(final int pos) {
        data.remove(pos);
        this.notifyItemRemoved(pos);
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the adapter's notify
     * calls.
     */
    public ArrayList<EventDocuments> getData() {
        return this.data;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(root);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        final EventDocuments eventDocuments = data.get(position);
        holder.bindViewHolderItems(eventDocuments);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {

        TextView textViewDocumentName;

        DocumentViewHolder (final View root) {
            super(root);
            textViewDocumentName = (TextView) root.findViewById(R.id.textview_file_name);
        }

        void bindViewHolderItems(final EventDocuments eventDocuments) {
            textViewDocumentName.setText(eventDocuments.getName());
            textViewDocumentName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // contains is case-sensitive, so only extensions containing the lowercase text
                    // "pdf" react. "pdf" and ".pdf" open the viewer, while "docx" or "PDF" do
                    // nothing.
                    if(eventDocuments.getFileExtension().contains("pdf")) {
                        final Intent intent = new Intent(mContext, PdfViewActivity.class);
                        final Bundle bundle = new Bundle();
                        // The document is passed as a Parcelable under the key "document_object",
                        // and the receiving activity must read it back with that same key.
                        bundle.putParcelable("document_object",eventDocuments);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }
}

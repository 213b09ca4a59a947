/*
 * Read-only list that shows items of any type as two lines of text. The caller gives a
 * TitleProvider and a SubtitleProvider, and onBindViewHolder calls both for each row it binds, so
 * the text comes from those callbacks. setItems copies the given elements into the adapter's own
 * list and redraws every row; null is treated as an empty list.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norteto.dask.cloud2ecr.R;

import java.util.ArrayList;
import java.util.List;

public class InfoListAdapter<T> extends RecyclerView.Adapter<InfoListAdapter.VH> {

    public interface TitleProvider<T> { String getTitle(T item); }
    public interface SubtitleProvider<T> { String getSubtitle(T item); }

    private final List<T> items = new ArrayList<>();
    private final TitleProvider<T> titleProvider;
    private final SubtitleProvider<T> subtitleProvider;

    /**
     * Both providers are called during binding without a null check, so neither may be null.
     */
    public InfoListAdapter(TitleProvider<T> t, SubtitleProvider<T> s) {
        this.titleProvider = t;
        this.subtitleProvider = s;
    }

    /**
     * Replaces all content at once; later changes to the passed list do not reach the adapter.
     */
    public void setItems(List<T> items) {
        this.items.clear();
        if (items != null) this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_info_item, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        T item = items.get(position);
        holder.tvTitle.setText(titleProvider.getTitle(item));
        holder.tvSubtitle.setText(subtitleProvider.getSubtitle(item));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSubtitle;
        VH(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
        }
    }
}

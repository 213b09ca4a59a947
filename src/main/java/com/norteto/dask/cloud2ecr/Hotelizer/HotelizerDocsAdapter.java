/*
 * Shows a list of HioDoc records with checkboxes, and tracks which ones are chosen through each
 * record's own selected flag. setItems and selectAll replace or rewrite those flags, redraw the
 * list and then call the OnSelectionChanged callback. Checkbox toggles and row taps do the same
 * from the screen. getSelected rebuilds the chosen subset from the shared item list on each call.
 * Each row shows a title, the net total, a subtitle with guid, line count, payments and commit
 * state, and a warnings line only when warnings exist.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norteto.dask.cloud2ecr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HotelizerDocsAdapter extends RecyclerView.Adapter<HotelizerDocsAdapter.VH> {

    public interface OnSelectionChanged { void onChanged(); }

    /**
     * Only element references are copied in, so the HioDoc objects are shared with the caller, and
     * selection flags written here are visible to the caller too.
     */
    private final ArrayList<HioDoc> items = new ArrayList<>();
    /**
     * May be null; every path that notifies checks it first.
     */
    private final OnSelectionChanged cb;

    public HotelizerDocsAdapter(OnSelectionChanged cb) {
        this.cb = cb;
    }

    public void setItems(List<HioDoc> docs) {
        items.clear();
        if (docs != null) items.addAll(docs);
        notifyDataSetChanged();
        if (cb != null) cb.onChanged();
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it skip
     * notifyDataSetChanged and the callback.
     */
    public List<HioDoc> getItems() { return items; }

    public List<HioDoc> getSelected() {
        ArrayList<HioDoc> out = new ArrayList<>();
        for (HioDoc d : items) if (d.selected) out.add(d);
        return out;
    }

    /**
     * With onlyWithoutWarnings set, a document with any warning is deselected even when v is true;
     * for example, v=true over three docs where one has a warning leaves two selected.
     */
    public void selectAll(boolean v, boolean onlyWithoutWarnings) {
        for (HioDoc d : items) {
            if (onlyWithoutWarnings && d.warnings != null && !d.warnings.isEmpty()) {
                d.selected = false;
            } else d.selected = v;
        }
        notifyDataSetChanged();
        if (cb != null) cb.onChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_hotelizer_doc, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        HioDoc d = items.get(position);

        // Detaching the listener before setChecked stops a recycled holder's old listener from
        // firing and writing this row's state into a different document.
        holder.chk.setOnCheckedChangeListener(null);
        holder.chk.setChecked(d.selected);

        holder.tvTitle.setText(d.series + " " + d.number + " • " + d.date + " " + d.time);
        // Locale.US keeps a dot as the decimal mark, so 12.5 shows as "12.50" in any device
        // locale.
        holder.tvNet.setText(String.format(Locale.US, "%.2f", d.totalNet));

        String pay = paymentsToText(d);
        String sub =
                "Guid: " + d.guid
                        + " • Lines: " + d.totalLines
                        + " • Pay: " + pay
                        + " Commited: " + d.isCommited;

        if (d.commitError != null && !d.commitError.isEmpty()) {
            sub += " • CommitError: " + d.commitError;
        }

        holder.tvSubtitle.setText(sub);

        if (d.warnings != null && !d.warnings.isEmpty()) {
            holder.tvWarnings.setVisibility(View.VISIBLE);
            holder.tvWarnings.setText("⚠ " + joinWarnings(d.warnings));
        } else {
            holder.tvWarnings.setVisibility(View.GONE);
            holder.tvWarnings.setText("");
        }

        // Only the flag and callback are updated here, because the checkbox already shows the new
        // state.
        holder.chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            d.selected = isChecked;
            if (cb != null) cb.onChanged();
        });

        // A tap anywhere on the row toggles selection and redraws this position so the checkbox
        // matches; position is the index captured when the row was bound.
        holder.itemView.setOnClickListener(v -> {
            d.selected = !d.selected;
            notifyItemChanged(position);
            if (cb != null) cb.onChanged();
        });
    }

    private String paymentsToText(HioDoc d) {
        // Null or empty payments show as "-"; otherwise entries read id:amount joined by commas,
        // e.g. "3:10.00, 7:5.50".
        if (d.payments == null || d.payments.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < d.payments.size(); i++) {
            com.norteto.dask.cloud2ecr.Hotelizer.HioPayment p = d.payments.get(i);
            if (i > 0) sb.append(", ");
            sb.append(p.hotelizerPaymentId)
                    .append(":")
                    .append(String.format(Locale.US, "%.2f", p.amount));
        }

        return sb.toString();
    }

    private String joinWarnings(List<String> w) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < w.size(); i++) {
            if (i > 0) sb.append(" | ");
            sb.append(w.get(i));
        }
        return sb.toString();
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Caches the row's views, looked up once per inflated layout.
     */
    static class VH extends RecyclerView.ViewHolder {
        CheckBox chk;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvNet;
        TextView tvWarnings;

        VH(@NonNull View itemView) {
            super(itemView);
            chk = itemView.findViewById(R.id.chk);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
            tvNet = itemView.findViewById(R.id.tvNet);
            tvWarnings = itemView.findViewById(R.id.tvWarnings);
        }
    }
}

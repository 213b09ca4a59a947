/*
 * Fragment for one page of a paged list: it inflates a single RecyclerView and takes its adapter
 * from the parent fragment. newInstance stores the page index in the arguments bundle, so the
 * index survives when the fragment is recreated. onCreate reads it back, with 0 as the default,
 * and onCreateView asks the parent, which must implement Host, for that page's adapter.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norteto.dask.cloud2ecr.R;

public class SimpleListFragment extends Fragment {

    private static final String ARG_PAGE = "pageIndex";
    private int pageIndex;

    public interface Host {
        RecyclerView.Adapter<?> getAdapterForPage(int pageIndex);
    }

    public static SimpleListFragment newInstance(int pageIndex) {
        SimpleListFragment f = new SimpleListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_PAGE, pageIndex);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = (getArguments() != null) ? getArguments().getInt(ARG_PAGE, 0) : 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_simple_list, container, false);
        RecyclerView rv = v.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));

        // This throws if there is no parent fragment, and the cast throws ClassCastException if
        // the parent does not implement Host.
        Host host = (Host) requireParentFragment();
        rv.setAdapter(host.getAdapterForPage(pageIndex));

        return v;
    }
}

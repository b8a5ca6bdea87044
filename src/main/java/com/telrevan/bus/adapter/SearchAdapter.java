/*
 * Lists place search results as rows showing each place's name and address. A click on a row
 * passes its position and PlaceEntity to an optional callback. onCreateViewHolder inflates a
 * single layout for every row, and onBindViewHolder copies the two text fields from the list entry
 * at that position. A null list is shown as empty.
 */
package com.telrevan.bus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.bean.PlaceEntity;
import com.telrevan.bus.interfaces.SearchAdapterCallback;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder>{
    private Context context;
    private List<PlaceEntity> data;
    private SearchAdapterCallback callback;

    public SearchAdapter(Context context, List<PlaceEntity> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public void onBindViewHolder(SearchHolder holder, int position) {
        // Binding only sets text, so the click listener created with the holder stays valid across
        // rebinding.
        holder.name.setText(data.get(position).getName());
        holder.address.setText(data.get(position).getAddress());
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return new SearchHolder(LayoutInflater.from(context).inflate(R.layout.search_item,parent,false));
    }

    public class SearchHolder extends RecyclerView.ViewHolder{
        public TextView name;
        public TextView address;
        /**
         * The click listener is attached once per holder, not on each bind, and it reads the
         * position when the click happens.
         */
        public SearchHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.nameTv);
            address = (TextView) itemView.findViewById(R.id.address);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null && getPosition() != RecyclerView.NO_POSITION){
                        // The position is read at click time because holders are rebound to other
                        // rows. Without a callback, or while the holder has no position, clicks do nothing.
                        callback.backResult(getPosition(),data.get(getPosition()));
                    }
                }
            });
        }
    }

    /**
     * The callback can be set or replaced at any time, because the listener reads this field on
     * each click.
     */
    public void setCallback(SearchAdapterCallback callback) {
        this.callback = callback;
    }
}

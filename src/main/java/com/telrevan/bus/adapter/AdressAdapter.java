/*
 * Shows one flat list in which String elements become heading rows and all other elements become
 * city rows, and reports clicks on city rows to an optional callback. getItemViewType picks the
 * row kind from each element's runtime type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the text. The list must hold only Strings and CityEntity objects, because
 * anything that is not a String is cast to CityEntity. setCallback can be called at any time,
 * since each click reads the callback field when it happens.
 */
package com.telrevan.bus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.bean.CityEntity;
import com.telrevan.bus.interfaces.CityAdapterCallback;

import java.util.List;

public class AdressAdapter extends RecyclerView.Adapter{
    private Context context;
    private List<Object> data;
    private CityAdapterCallback callback;
    /**
     * The two view-type codes only have to differ from each other: onCreateViewHolder tests for
     * INDECATOR and treats every other code as a city row.
     */
    private static int INDECATOR = 101;
    private static int ADRESS = 102;

    public AdressAdapter(Context context, List<Object> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, ["A", cityX] gives types INDECATOR and ADRESS, which produce a heading row
        // and a city row.
        return data.get(position) instanceof String ? INDECATOR : ADRESS;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class matches the view type chosen for this position, so exactly one of the
        // two branches below runs.
        if (holder instanceof IndicatorHolder){
            ((IndicatorHolder) holder).indicator.setText((String)data.get(position));
        }


        if (holder instanceof  AdressHolder){
            ((AdressHolder) holder).adr.setText(((CityEntity)data.get(position)).getName());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == INDECATOR ? new IndicatorHolder(LayoutInflater.from(context).inflate(R.layout.indecator_item,parent,false)):
                new AdressHolder(LayoutInflater.from(context).inflate(R.layout.adress_item,parent,false));
    }

    public class IndicatorHolder extends RecyclerView.ViewHolder{
        public TextView indicator;
        public IndicatorHolder(View itemView) {
            super(itemView);
            indicator = (TextView) itemView.findViewById(R.id.indicator);
        }
    }

    public class AdressHolder extends RecyclerView.ViewHolder{
        public TextView adr;
        public AdressHolder(View itemView) {
            super(itemView);
            adr = (TextView) itemView.findViewById(R.id.tv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null){
                        // The position is read at click time because holders are rebound to other
                        // rows, so the reported entity is the one shown in the row now.
                        callback.resultBack(getPosition(),(CityEntity)data.get(getPosition()));
                    }
                }
            });
        }
    }


    /**
     * Passing null turns off click reporting, because the listener checks for null before calling.
     */
    public void setCallback(CityAdapterCallback callback) {
        this.callback = callback;
    }
}

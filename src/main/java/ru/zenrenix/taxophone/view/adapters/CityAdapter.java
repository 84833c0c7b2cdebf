/*
 * Lists city zones with a title and a check icon, and highlights the row that matches the current
 * zone from VtmGroupProvider. The current zone is read again on every bind, so a changed zone
 * shows once setCities or another refresh rebinds the rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.zones.CityZone;

import vtm.VtmGroupProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseRecyclerAdapter;

public class CityAdapter extends BaseRecyclerAdapter<CityAdapter.CityViewHolder> {

    private List<CityZone> cities = new ArrayList<>();

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    @Override
    public int getItemCount() {
        // The size is read directly, so setCities must be given a non-null list.
        return cities.size();
    }

    public void setCities(List<CityZone> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    class CityViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView iconView;

        CityViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_city_title);
            iconView = itemView.findViewById(R.id.item_city_icon);
        }

        void bind(CityZone city, int position) {
            titleView.setText(city.getZoneName());
            CityZone currentCity = VtmGroupProvider.getInstance().getCurrentZone();
            Context context = TaxophoneApplication.instance();
            // Current rows get the accent title colour and the active checkbox, others the primary
            // text colour and the inactive icon. Both branches set both, so a reused row never
            // keeps the previous city's highlight.
            if (isCurrentCity(city, currentCity)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_checkbox_active));
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                iconView.setImageResource(R.drawable.icon_chek_inactive);
            }
            setupItemView(titleView, position);
        }

        /**
         * A city counts as current when it is flagged selected, or else when its name equals the
         * current zone's name ignoring case, so "Kazan" matches "KAZAN". If either side is null
         * the result is false.
         */
        private boolean isCurrentCity(CityZone city, CityZone currentCity) {
            boolean isCurrent = false;
            if (city != null && currentCity != null) {
                if (city.isSelected()) {
                    isCurrent = true;
                } else {
                    isCurrent = currentCity.getZoneName().equalsIgnoreCase(city.getZoneName());
                }
            }
            return isCurrent;
        }

    }

}

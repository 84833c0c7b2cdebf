/*
 * Lists cities as rows with a radio-button icon that marks which are active. setRequirements
 * stores the list, onCreateViewHolder inflates list_item_requirements, and onBindViewHolder passes
 * each CityInfo to RequirementViewHolder.bind. bind sets the city name, the active or inactive
 * icon, and a matching title typeface.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.city.CityInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseRecyclerAdapter;

public class RequirementsAdapter2 extends BaseRecyclerAdapter<RequirementsAdapter2.RequirementViewHolder> {

    private Context context = TaxophoneApplication.instance();

    private List<CityInfo> requirements;

    /**
     * Both choices use Typeface.NORMAL, so the weight difference comes from the family alone:
     * "sans-serif" for active rows and the lighter "sans-serif-light" for inactive ones.
     */
    private Typeface createTypeface(boolean isBold){
        return Typeface.create(isBold ? "sans-serif" : "sans-serif-light", Typeface.NORMAL);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup root;
        private final TextView title;
        private final ImageView icon;

        RequirementViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.item_requirements_view);
            title = itemView.findViewById(R.id.item_requirements_title);
            icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(CityInfo item, int position) {
            final boolean cityActive = item.isActive();

            title.setText(item.getCityName());

            // Both branches set the icon and the typeface, so a recycled row never keeps the look
            // of a city in the other state.
            if (cityActive) {
                icon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                title.setTypeface(createTypeface(true));
            }
            else {
                icon.setImageResource(R.drawable.icon_radio_button_inactive);
                title.setTypeface(createTypeface(false));
            }
            setupItemView(root, position);
        }

    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        // There is no null check here; when the list is null, getItemCount returns 0, so
        // RecyclerView asks for no positions to bind.
        holder.bind(requirements.get(position), position);
    }

    /**
     * Stores the reference without notifying the adapter, so the caller must refresh the list.
     */
    public void setRequirements(List<CityInfo> requirements) {
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }
}

/*
 * Adapter for a RecyclerView that draws requirement rows, each a name with a radio-button icon. A
 * row counts as on when its requirement holds a BOOL value that is true: it gets the active icon
 * and the regular sans-serif family, while false gets the inactive icon and the light family. The
 * list is swapped in whole by setRequirements and read by position in onBindViewHolder, and a null
 * list yields zero rows.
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

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseRecyclerAdapter;

public class RequirementsAdapter3 extends BaseRecyclerAdapter<RequirementsAdapter3.RequirementViewHolder> {

    /**
     * Looks up the row's three views once when the holder is created, so bind only sets their
     * content.
     */
    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView title;
        private final ImageView icon;

        RequirementViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.item_requirements_view);
            title = itemView.findViewById(R.id.item_requirements_title);
            icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * Weight comes from the font family, not the style: true picks "sans-serif" and false
         * picks "sans-serif-light", both with Typeface.NORMAL.
         */
        private Typeface getTypeface(boolean isBold) {
            return Typeface.create(
                    isBold ? "sans-serif" : "sans-serif-light",
                    Typeface.NORMAL
            );
        }

        void bind(final Requirement requirement, int _position) {
            // Only requirements with a BOOL value are drawn. A null requirement, a null value or
            // another value type leaves the row blank.
            final Requirement.Value value = requirement == null ? null : requirement.getValue();
            if (value == null || value.getValueType() != Requirement.ValueType.BOOL) {
                // Text, icon and font are all reset because holders are reused; without this a
                // blank row would keep the previous row's content.
                title.setText(null);
                icon.setImageDrawable(null);
                title.setTypeface(getTypeface(false));
                // Blank rows still go through setupItemView with their position, just as drawn
                // rows do.
                setupItemView(rootView, _position);
                return;
            }
            title.setText(requirement.getName());
            // True uses a drawable fetched through BitmapUtils and the regular family; false sets
            // the inactive icon by resource id and uses the light family.
            if (value.getBooleanValue()) {
                icon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                title.setTypeface(getTypeface(true));
            } else {
                icon.setImageResource(R.drawable.icon_radio_button_inactive);
                title.setTypeface(getTypeface(false));
            }
            setupItemView(rootView, _position);
        }
    }

    /**
     * Starts empty, but setRequirements can replace it with null; getItemCount then reports zero,
     * so no bind reaches it.
     */
    private List<Requirement> requirements = new ArrayList<>();

    protected Context context;

    public RequirementsAdapter3() {
        context = TaxophoneApplication.instance();
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        // The position indexes the current list directly, so the list must not shrink between a
        // refresh and its binds.
        holder.bind(requirements.get(position), position);
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(itemView);
    }

    /**
     * Keeps the caller's list by reference and does not notify the adapter, so the caller has to
     * request a redraw after calling it.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        if (requirements != null) {
            return requirements.size();
        } else {
            return 0;
        }
    }
}

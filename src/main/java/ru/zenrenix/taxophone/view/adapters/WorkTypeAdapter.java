/*
 * Lists special-transport work types as radio-style rows. The row equal to the selection stored in
 * AppPreferences gets the active icon, the title colour and the regular font, and the rest get the
 * inactive icon, another colour and the light font. The selection is read again on each bind, so a
 * change shows only after rows are rebound, and setWorkTypes only replaces the list reference.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import preferences.AppPreferences;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class WorkTypeAdapter extends BaseRecyclerAdapter<WorkTypeAdapter.WorkTypeViewHolder> {
    /**
     * The application context serves colour lookups, so binding does not depend on a parent view's
     * context.
     */
    private final Context context = TaxophoneApplication.instance();
    /**
     * Created once and shared by every row, so rebinding swaps typefaces without creating new
     * ones.
     */
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private List<SpecialTransportConfig> workTypes;

    @Override
    public void onBindViewHolder(WorkTypeAdapter.WorkTypeViewHolder holder, int i) {
        holder.bind(i);
    }

    @Override
    public WorkTypeAdapter.WorkTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layout = R.layout.list_item_work_type;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new WorkTypeAdapter.WorkTypeViewHolder(v);
    }

    public void setWorkTypes(List<SpecialTransportConfig> workTypes) {
        this.workTypes = workTypes;
    }

    @Override
    public int getItemCount() {
        if (workTypes != null) {
            return workTypes.size();
        } else {
            return 0;
        }
    }

    class WorkTypeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup requirementsView;
        private final TextView titleView;
        private final ImageView iconView;

        WorkTypeViewHolder(View view) {
            super(view);

            requirementsView = view.findViewById(R.id.item_requirements_view);
            titleView = view.findViewById(R.id.item_requirements_title);
            // Set once per holder, so every recycled row keeps the four-line limit.
            titleView.setMaxLines(4);
            iconView = view.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            // An out-of-range position returns early, and the row keeps whatever it showed last.
            if (position < 0 || position >= workTypes.size()) return;
            SpecialTransportConfig workType = workTypes.get(position);

            if (workType != null) {
                SpecialTransportConfig selectedWorkType = AppPreferences.getInstance().getSelectedWorkType();

                titleView.setText(workType.getTitle());

                // Selection is decided by equals on the config; with no stored selection no row is
                // active, since equals(null) is false by contract.
                if (workType.equals(selectedWorkType)) {
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                    titleView.setTypeface(regularTypeface);
                } else {
                    iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                    titleView.setTypeface(lightTypeface);
                }

                setupItemView(requirementsView, position);
            }
        }
    }
}

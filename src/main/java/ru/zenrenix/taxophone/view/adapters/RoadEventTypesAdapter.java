/*
 * Adapter for a RecyclerView of road event types, each row an icon with a title. The title is
 * broken into one word per line. The row whose type id matches the create request held by
 * DebugFlags is drawn fully opaque, and every other row is dimmed to 0.3. That request is read
 * again on each bind, so a changed selection shows only after the rows are rebound.
 */
package ru.zenrenix.taxophone.view.adapters;

import roadevent.RoadEventType;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;

import roadevent.RoadEventCreateRequest;

import debug.DebugFlags;

import recycler.BaseRecyclerAdapter;

public class RoadEventTypesAdapter extends BaseRecyclerAdapter<RoadEventTypesAdapter.RoadEventTypeViewHolder> {

    /**
     * Null until setItems runs, and getItemCount turns null into zero rows. setItems keeps the
     * reference and does not notify the adapter.
     */
    private List<RoadEventType> items;

    @Override
    public void onBindViewHolder(RoadEventTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public RoadEventTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_road_events_types, parent, false);
        return new RoadEventTypeViewHolder(itemView);
    }

    public void setItems(List<RoadEventType> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public class RoadEventTypeViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView eventIcon;
        private TextView eventTitle;

        public RoadEventTypeViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.root_view);
            eventIcon = view.findViewById(R.id.event_icon);
            eventTitle = view.findViewById(R.id.event_title);
        }

        /**
         * Splits on each single whitespace character and joins with newlines, so "Road works
         * ahead" becomes three lines. Two spaces in a row leave an empty line, and null or empty
         * titles come back unchanged.
         */
        private String formatTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                String[] words = title.split("\\s");
                title = TextUtils.join("\n", words);
            }
            return title;
        }

        void bind(int position) {
            // Positions outside the list are ignored, leaving the holder as it was.
            if ((position >= 0) && (position < items.size())) {
                RoadEventCreateRequest request = DebugFlags.getInstance().getCreateRequest();
                RoadEventType type = items.get(position);
                // Icon, title, setupItemView and opacity are applied only for a non-null type.
                if (type != null) {
                    eventIcon.setImageResource(type.getIconResource());
                    eventTitle.setText(formatTitle(type.getName()));
                    setupItemView(rootView, position);

                    // Тип, выбранный в текущем запросе, непрозрачный, остальные полупрозрачные.
                    if (request != null && request.getTypeId() == type.getId()) {
                        eventIcon.setAlpha(1f);
                        eventTitle.setAlpha(1f);
                    } else {
                        eventIcon.setAlpha(0.3f);
                        eventTitle.setAlpha(0.3f);
                    }
                }
            }
        }
    }
}

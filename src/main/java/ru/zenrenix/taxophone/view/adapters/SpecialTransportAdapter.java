/*
 * Adapter for the special transport rows of an order being created. Each row shows a crew type's
 * name, icon, availability, time window and a remove button, with a divider between rows. Whether
 * time and removal can be edited comes from the access object in AppPreferences, which is read
 * again on each bind. Clicks go to the SpecialTransportListener given to setListener. Times are
 * shifted into the time zone of the draft order from OrderManager, and when only one end is known
 * the other is completed from that order and the transport config. setItems copies the given list
 * and redraws every row.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import m1.e_2;

import n1.h_2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportAccess;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.order.OrderManager;

import app.order2.Order2;

import app.util.DateParser;

import preferences.AppPreferences;

import time.TimeProvider;

import crewicons.Crew;

import x0.j_2;

import x0.q_2;

import v0.a_2;

import v0.f_2;

import recycler.BaseRecyclerAdapter;

public class SpecialTransportAdapter extends BaseRecyclerAdapter<SpecialTransportAdapter.SpecialTransportViewHolder> {

    public class SpecialTransportViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar   progressBar;
        private final ImageView     techIcon;
        private final ImageView     techStatusIcon;
        private final TextView      techStatus;
        private final ImageButton   removeButton;
        private final TextView      techName;
        private final View          divider;
        private final TextView      timeStatus;
        private final View          timeStatusClickable;
        private final ImageView     setTimeIcon;

        SpecialTransportViewHolder(View itemView) {
            super(itemView);
            progressBar     = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon        = itemView.findViewById(R.id.tech_icon);
            techStatusIcon  = itemView.findViewById(R.id.tech_status_icon);
            techStatus      = itemView.findViewById(R.id.tech_status);
            removeButton    = itemView.findViewById(R.id.remove_tech);
            techName        = itemView.findViewById(R.id.tech_name);
            divider         = itemView.findViewById(R.id.divider);
            timeStatus      = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon     = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * Converts a date into the draft order's time zone through TimeProvider; with no draft
         * order the date is returned unchanged.
         */
        private Date adjustToServerTimeZone(Date date){
            Date ret = date;
            Order2 activeOrder = OrderManager.getInstance().getDraft();
            if (activeOrder != null){
                ret = TimeProvider.getInstance().toZonedCalendar(date, activeOrder.getTimeZone()).getTime();
            }
            return ret;
        }

        /**
         * Acts only when a listener is set and the access captured at bind time allows editing.
         * The removed item is looked up by the position captured at bind time, not passed in
         * directly.
         */
        private void handleRemoveClick(final SpecialTransportAccess access,
                                       final int _position, View view) {
            if (SpecialTransportAdapter.this.listener != null && access != null && access.isEditable()){
                SpecialTransportItem removedItem = items.get(_position);
                SpecialTransportAdapter.this.listener.onRemoveClick(removedItem);
            }
        }

        /**
         * The time text flashes whenever access allows editing, even with no listener set; the
         * item is then handed to the listener if there is one.
         */
        private void handleTimeClick(final SpecialTransportAccess access,
                                     final Context context,
                                     final SpecialTransportItem item,
                                     View view) {
            if (access != null && access.isEditable()){
                highlightTimeStatus(context);
                if (SpecialTransportAdapter.this.listener != null) {
                    SpecialTransportAdapter.this.listener.onTimeClick(item);
                }
            }
        }

        private void setTimeStatusColor(int color) {
            timeStatus.setTextColor(color);
        }

        /**
         * Called after bindTime, so this tinted options icon replaces the arrow that bindTime
         * sets.
         */
        private void showOptionsIcon() {
            setTimeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent));
        }

        /**
         * An empty or null name leaves the text as it was.
         */
        private void bindName(final CrewType model) {
            if (!TextUtils.isEmpty(model.getName()))
                techName.setText(model.getName());
        }

        /**
         * Availability picks both the tinted status icon and the status string.
         */
        private void bindStatus(final SpecialTransportItem item) {
            if (item.available) {
                techStatusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_tech_available, R.color.spec_tech_btn_default));
                techStatus.setText(R.string.special_transport_create_order_tech_available);
            } else {
                techStatusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_tech_unavailable, R.color.enabled_heart_color));
                techStatus.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        /**
         * The icon is cleared first, so a reused holder does not show the previous row's image
         * while loading. With a URL, the progress bar is shown and a Glide request is given an
         * IconCacheKey, the URL, Crew's default icon for the model and hideProgressListener, then
         * targeted at techIcon. Without a URL, the bar is hidden and the default icon is set
         * directly.
         */
        private void bindIcon(final Context context,
                              final CrewType model) {
            techIcon.setImageDrawable(null);
            if (!TextUtils.isEmpty(model.getIconUrl())) {
                progressBar.setVisibility(View.VISIBLE);
                com.bumptech.glide.b_2.u(context)
                        .k()
                        .i0(new IconCacheKey(model))
                        .O0(model.getIconUrl())
                        .h(j_2.b)
                        .k(Crew.getDefaultIcon(model))
                        .H0(hideProgressListener(progressBar))
                        .E0(techIcon);
            } else {
                progressBar.setVisibility(View.GONE);
                techIcon.setImageDrawable(Crew.getDefaultIcon(model));
            }
        }

        /**
         * Access is read once here and captured by the click lambda, so the button's visibility
         * and its click check use the same value.
         */
        private void bindRemoveButton(final int _position) {
            final SpecialTransportAccess access = AppPreferences.getInstance().getAccess();
            removeButton.setVisibility(access != null && access.isEditable() ? View.VISIBLE : View.GONE);
            removeButton.setOnClickListener(v -> handleRemoveClick(access, _position, v));
        }

        private void bindTimeClick(final SpecialTransportItem item, final Context context) {
            final SpecialTransportAccess access = AppPreferences.getInstance().getAccess();
            timeStatusClickable.setOnClickListener(v -> handleTimeClick(access, context, item, v));
        }

        /**
         * A null access counts as editable here, whereas the remove button and the click handlers
         * need a non-null access that is editable.
         */
        private void bindTime(final SpecialTransportItem item) {
            final SpecialTransportAccess access = AppPreferences.getInstance().getAccess();
            if (access == null || access.isEditable()) {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatus.setVisibility(View.VISIBLE);
                setTimeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v));
                // When both ends are known, each is shifted to the order's zone and formatted into
                // the two-line TIME_GROUP_FORMAT.
                if (item.startDate != null && item.endDate != null) {
                    final String start = DateParser.formatTime(adjustToServerTimeZone(item.startDate));
                    final String finish = DateParser.formatTime(adjustToServerTimeZone(item.endDate));
                    timeStatus.setText(String.format(TIME_GROUP_FORMAT, start, finish));
                } else {
                    // When only one end is known, the text is cleared first and filled in only
                    // when both a draft order and a transport config exist.
                    if (item.startDate != null || item.endDate != null) {
                        timeStatus.setText(null);
                        Order2 activeOrder = OrderManager.getInstance().getDraft();
                        SpecialTransportConfig config = AppPreferences.getInstance().getTransportConfig();
                        if (activeOrder != null && config != null) {
                            Date startTime = activeOrder.getStartDate();
                            // Without an order date the method returns and the text is left
                            // empty.
                            if (startTime == null) {
                                return;
                            }
                            // With only a start, the finish is the order's start date plus the
                            // config's work hours, not the item's start plus them. For example, an
                            // order start of 09:00 with 8 work hours gives a finish of 17:00
                            // before the zone shift, whatever the item's start is.
                            if (item.startDate != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(startTime);
                                calendar.add(Calendar.HOUR, config.getWorkHours());
                                Date finishTime = calendar.getTime();
                                final String start = DateParser.formatTime(adjustToServerTimeZone(item.startDate));
                                final String finish = DateParser.formatTime(adjustToServerTimeZone(finishTime));
                                timeStatus.setText(String.format(TIME_GROUP_FORMAT, start, finish));
                                return;
                            }
                            // With only an end, the order's start date stands in for the missing
                            // start.
                            if (item.endDate != null) {
                                final String start = DateParser.formatTime(adjustToServerTimeZone(startTime));
                                final String finish = DateParser.formatTime(adjustToServerTimeZone(item.endDate));
                                timeStatus.setText(String.format(TIME_GROUP_FORMAT, start, finish));
                            }
                        }
                    } else {
                        // With no dates at all, the hint string resource is shown instead.
                        timeStatus.setText(R.string.sp_trans_time_group_status_hint);
                    }
                }
            } else {
                // Read-only access hides the time text and its icon and clears the text.
                setTimeIcon.setVisibility(View.GONE);
                timeStatus.setVisibility(View.GONE);
                timeStatus.setText(null);
            }
        }

        /**
         * Shows the time in the primary colour, then 100 ms later sets it back to the secondary
         * colour, giving a short flash on tap.
         */
        private void highlightTimeStatus(final Context context) {
            int primaryColor = ContextCompat.getColor(context, R.color.primary_text_color);
            int secondaryColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            timeStatus.setTextColor(primaryColor);
            timeStatus.postDelayed(() -> setTimeStatusColor(secondaryColor), 100);
        }

        /**
         * The last row hides its divider with INVISIBLE rather than GONE, so the divider keeps its
         * space in the layout.
         */
        private void bindDivider(final int _position) {
            if (items == null || items.size() <= 0) return;
            if (_position != items.size() - 1)
                divider.setVisibility(View.VISIBLE);
            else
                divider.setVisibility(View.INVISIBLE);
        }

        /**
         * Rows whose item or transport is null are skipped and keep whatever the reused holder
         * showed. The rest of the order matters only where showOptionsIcon must run after
         * bindTime.
         */
        void bind(final int _position) {
            final SpecialTransportItem item = items.get(_position);
            if (item != null) {
                // Image loading and colours use the application context, not the row's own view
                // context.
                final Context context = TaxophoneApplication.instance();
                if (item.transport != null) {
                    bindName(item.transport);
                    bindIcon(context, item.transport);
                    bindStatus(item);
                    bindTime(item);
                    bindRemoveButton(_position);
                    bindDivider(_position);
                    showOptionsIcon();
                    bindTimeClick(item, context);
                }
            }
        }
    }

    /**
     * Receives taps on a row's time area and on its remove button, each with that row's item.
     */
    public interface SpecialTransportListener {
        void onTimeClick(SpecialTransportItem item);
        void onRemoveClick(SpecialTransportItem item);
    }

    /**
     * Identifies a crew icon by the String hash of its icon URL, so two models with the same URL
     * give equal keys. A null model or an empty URL gets a random UUID instead, so such keys
     * almost never match one another.
     */
    static class IconCacheKey implements f_2 {
        private final int hash;

        IconCacheKey(final CrewType crewTypeModel) {
            String hashCodeString;
            if (crewTypeModel == null || TextUtils.isEmpty(crewTypeModel.getIconUrl())) {
                hashCodeString = UUID.randomUUID().toString();
            } else {
                hashCodeString = crewTypeModel.getIconUrl();
            }

            hash = hashCodeString.hashCode();
        }

        @Override
        public void a(MessageDigest messageDigest) {
            // Only the int hash is written, at the start of a 32-byte buffer.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(final Object o) {
            // Equality and hashCode both use the hash alone, which keeps them consistent; distinct
            // URLs whose String hashes collide count as the same key.
            return o instanceof IconCacheKey && hash == ((IconCacheKey) o).hash;
        }

        @Override
        public int hashCode(){
            return hash;
        }
    }

    /**
     * May stay null, so both click handlers check it before calling.
     */
    private SpecialTransportListener listener;

    private static final String TIME_GROUP_FORMAT;

    static {
        Context context = TaxophoneApplication.instance();
        TIME_GROUP_FORMAT = context.getString(R.string.sp_trans_time_group_start_time) + " %1$s\n" +
                context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    /**
     * Final and never null; setItems replaces its contents rather than the list itself, so later
     * changes to the list passed in do not reach the adapter.
     */
    private final List<SpecialTransportItem> items = new ArrayList<>();

    /**
     * Hides the given progress bar both when the load fails (the first callback, which receives
     * the error) and when the bitmap is ready (the second). Returning false lets Glide carry on
     * with its default handling, so the image or fallback is still placed in the view.
     */
    private e_2<Bitmap> hideProgressListener(final ProgressBar progressBar) {
        return new e_2<Bitmap>() {
            @Override
            public boolean a(q_2 e, Object model, h_2<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean b(Bitmap resource, Object model, h_2<Bitmap> target,
                             a_2 dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    @Override
    public void onBindViewHolder(SpecialTransportViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public SpecialTransportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_spec_transport, parent, false);
        return new SpecialTransportViewHolder(itemView);
    }

    /**
     * Copies the new items into the adapter's own list, and null or empty input clears it. In
     * every case all rows are redrawn.
     */
    public void setItems(List<SpecialTransportItem> items) {
        if (items != null && !items.isEmpty()) {
            this.items.clear();
            this.items.addAll(items);
        } else {
            this.items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Устанавливает слушатель выбора времени и удаления элемента
     * @param listener слушатель нажатий на элементы списка
     */
    public void setListener(SpecialTransportListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

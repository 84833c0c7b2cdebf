/*
 * Shows companies as selectable cards, each with a name and a logo loaded through Glide. setItems
 * replaces the list and refreshes the whole view. bind sets the name and the checked or unchecked
 * background, then shows a progress bar in place of the logo while the image loads. The listener
 * from createImageListener hides the bar and reveals the logo, so each load attaches it. The
 * constructor takes the icon size and the context for Glide from the application instance.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.zones.VtmInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;

import x0.q_2;
import v0.a_2;
import m1.e_2;
import n1.h_2;

import recycler.BaseRecyclerAdapter;

public class VtmAdapter extends BaseRecyclerAdapter<VtmAdapter.VtmViewHolder> {

    private final int iconSize;
    private final Context context;
    /**
     * Starts empty, but setItems may store null; getItemCount then reports 0.
     */
    private List<VtmInfo> items = new ArrayList<>();

    public void setItems(List<VtmInfo> items){
        this.items = items;
        notifyDataSetChanged();
    }

    class VtmViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup root;
        private final EllipsizedTextView title;
        private final ImageView logo;
        private final ProgressBar loadWaitBar;

        VtmViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.item_vtm_view);
            title = itemView.findViewById(R.id.item_vtm_name);
            // Company names wrap to at most three lines.
            title.setMaxLines(3);
            logo = itemView.findViewById(R.id.item_vtm_logo);
            loadWaitBar = itemView.findViewById(R.id.vtm_icon_load_wait_bar);
        }

        /**
         * Builds a new listener for each load. Both of its methods hide the progress bar, show the
         * logo and return false; method a also sets the launcher icon on the logo.
         */
        private e_2<Drawable> createImageListener(){
            return new e_2<Drawable>() {
                @Override
                public boolean a(q_2 e, Object model, h_2<Drawable> target, boolean isFirstResource) {
                    loadWaitBar.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageResource(R.drawable.ic_launcher);
                    return false;
                }

                @Override
        public boolean b(Drawable resource, Object model, h_2<Drawable> target, a_2 dataSource, boolean isFirstResource) {
                    loadWaitBar.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                    return false;
                }
            };
        }

        /**
         * Both branches scale the image to a square of iconSize on each side and attach the
         * listener. A null or empty URL loads the bundled launcher drawable, while a URL load
         * falls back to that same drawable through error().
         */
        private void loadImage(final VtmInfo item){
            if (item.getIconUrl() == null || item.getIconUrl().isEmpty()) {
                Glide.with(context)
                        .load(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                        .override(iconSize, iconSize)
                        .listener(createImageListener())
                        .diskCacheStrategy(x0.j_2.b)
                        .fitCenter()
                        .transition(f1.c_2.i(250))
                        .into(logo);
            } else {
                Glide.with(context)
                        .load(item.getIconUrl())
                        .override(iconSize, iconSize)
                        .listener(createImageListener())
                        .diskCacheStrategy(x0.j_2.b)
                        .fitCenter()
                        .error(R.drawable.ic_launcher)
                        .transition(f1.c_2.i(250))
                        .into(logo);
            }
        }


        private void updateBackground(VtmInfo item){
            // Checked items get the selected border background and all others the unselected one,
            // so rebinding after a check change updates the card.
            root.setBackgroundResource(item.isChecked() ?
                    R.drawable.large_rounded_border_background_selected :
                    R.drawable.large_rounded_border_background_unselected);
        }

        void bind(VtmInfo item, int position) {
            title.setText(item.getCompanyName());
            updateBackground(item);

            // Set before every load, so a recycled card hides the previous company's logo until
            // the listener reveals the new one.
            loadWaitBar.setVisibility(View.VISIBLE);
            logo.setVisibility(View.INVISIBLE);

            loadImage(item);

            setupItemView(root, position);
        }
    }

    /**
     * Reads the company icon size once, cut to whole pixels by the int cast, and keeps the
     * application context for every Glide request.
     */
    public VtmAdapter(){
        iconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
        context = TaxophoneApplication.instance();
    }

    @Override
    public VtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_vtm, parent, false);
        return new VtmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VtmViewHolder holder, int position) {
        // items is read here without a null check; this works because getItemCount returns 0 for
        // null, so no positions are requested.
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}

/*
 * Shows a list of promo codes as cards in a RecyclerView. The owner passes the list through
 * setPromoCodes; onCreateViewHolder inflates list_item_promocode, and onBindViewHolder hands each
 * entry to PromoCodeViewHolder.bind and then fades the card in. bind reads the selected promo code
 * from the PromoManager singleton, or the referral code when none is selected, and highlights the
 * card whose code matches it. Across binds the adapter keeps one piece of state: the highest
 * position already animated.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import promo.PromoManager;
import promo.PromoCode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseRecyclerAdapter;

public class PromoCodeAdapter extends BaseRecyclerAdapter<PromoCodeAdapter.PromoCodeViewHolder> {

    public class PromoCodeViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup root;
        private final TextView promoCode;
        private final TextView placeholder;
        private final ImageView codeIcon;
        private final TextView value;
        private final TextView valueLabel;
        private final TextView until;
        private final TextView counter;
        private final View background;

        public PromoCodeViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root_view);
            background = itemView.findViewById(R.id.promo_code_background);
            promoCode = itemView.findViewById(R.id.promo_code);
            placeholder = itemView.findViewById(R.id.promo_code_placeholder);
            codeIcon = itemView.findViewById(R.id.promo_code_icon);
            value = itemView.findViewById(R.id.promo_value);
            valueLabel = itemView.findViewById(R.id.promo_value_label);
            until = itemView.findViewById(R.id.promo_until);
            counter = itemView.findViewById(R.id.promo_counter);
        }

        /**
         * Fills every view on each call and sets both text and visibility in each branch, because
         * a recycled holder still carries the previous card's state; a null item leaves that old
         * state in place.
         */
        void bind(PromoCode item, int position) {

            if (item == null) return;

            // The code to highlight is the selected promo code, or the referral code when the
            // selection is null or empty.
            String currentCode = PromoManager.getInstance().getSelectedPromoCode();
            if (currentCode == null || currentCode.isEmpty())
                currentCode = PromoManager.getInstance().getReferralCode();


            setupItemView(root, position);

            codeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));

            // The amount has three cases. A non-empty value other than "0" is shown as is. A
            // non-referral code without one hides the amount with INVISIBLE, which keeps its space
            // in the row. A referral code without one shows the referral bonus instead.
            if (item.getValue() != null && !item.getValue().isEmpty() && !item.getValue().equals("0")) {
                value.setText(item.getValue());
                value.setVisibility(View.VISIBLE);
                valueLabel.setVisibility(View.VISIBLE);
            }
            else if (!item.getType().equals("referral")) {
                value.setText(null);
                value.setVisibility(View.INVISIBLE);
                valueLabel.setVisibility(View.INVISIBLE);
            }
            else {
                double bonus = PromoManager.getInstance().getReferralBonus();

                // The cast drops the fraction, so a bonus of 150.7 shows as "150".
                value.setText(String.valueOf((int) bonus));
                value.setVisibility(View.VISIBLE);
                valueLabel.setVisibility(View.VISIBLE);
            }

            // With an expiry date, the code and its date appear in their own views. Without one,
            // the code alone goes into the placeholder and the dated views are removed with GONE.
            if (!TextUtils.isEmpty(item.getValidUntil())) {
                promoCode.setText(item.getCode());
                until.setText(item.getValidUntil());
                promoCode.setVisibility(View.VISIBLE);
                until.setVisibility(View.VISIBLE);
                placeholder.setText(null);
                placeholder.setVisibility(View.GONE);
            }
            else {
                placeholder.setText(item.getCode());
                placeholder.setVisibility(View.VISIBLE);
                promoCode.setText(null);
                until.setText(null);
                promoCode.setVisibility(View.GONE);
                until.setVisibility(View.GONE);
            }

            // A count of zero or less hides the counter but keeps its space.
            if (item.getCount() > 0) {
                counter.setText(item.getCountText());
                counter.setVisibility(View.VISIBLE);
            }
            else {
                counter.setText(null);
                counter.setVisibility(View.INVISIBLE);
            }

            valueLabel.setText(R.string.promocode_value_lable);

            // The match ignores case, so "ABC" and "abc" both mark the card as selected.
            background.setBackgroundResource(currentCode.equalsIgnoreCase(item.getCode()) ?
                    R.drawable.code_rounded_corners_background :
                    R.drawable.code_rounded_corners_background_unselected);
        }

    }

    List<PromoCode> promoCodes = null;


    /**
     * Only stores the reference and makes no notify call, so the caller must trigger the refresh.
     */
    public void setPromoCodes(List<PromoCode> promoCodes) {
        this.promoCodes = promoCodes;
    }

    /**
     * Highest position faded in so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastAnimatedPosition = -1;

    private void animateAppearance(View target, int position) {
        // A card fades in only when its position is past every one already animated. After card 5
        // has been shown, scrolling back to cards 0 to 4 does not replay their animation.
        if (position > lastAnimatedPosition) {
            target.setAlpha(0F);
            target.animate()
                    .alpha(1F)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();
            lastAnimatedPosition = position;
        }
    }


    @Override
    public void onBindViewHolder(PromoCodeViewHolder holder, int position) {
        // getItemCount is 0 for a null list, so this guard matters only when the list held by the
        // adapter is empty while RecyclerView still binds a position.
        if (promoCodes != null && !promoCodes.isEmpty()) {
            holder.bind(promoCodes.get(position), position);
            animateAppearance(holder.itemView, position);
        }
    }

    @Override
    public PromoCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_promocode, parent, false);
        return new PromoCodeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return promoCodes != null ? promoCodes.size() : 0;
    }
}

/*
 * Base activity that puts a navigation drawer menu around a subclass's own content layout. A
 * subclass calls initMenu with that layout: it is inflated into the shared activity_menu layout,
 * the drawer and its header and item views are wired up, and a background news fetch starts.
 * Whenever the drawer starts settling, the header (name, avatar, rating, bonus) is rebuilt and
 * each item's visibility is recomputed from singletons such as AppSettings, ClientInfoProvider,
 * PromoManager, NewsProvider and PaymentManager. Item clicks go through one dispatcher, which logs
 * analytics, posts the screen start 150 ms later on the main looper and closes the drawer.
 * Subclasses set a HostType and can override hooks for drawer open/close, the family result,
 * become-driver and the orders-history callback.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.address.AddressRepository;

import analytics.Analytics;

import schedulers.IoScheduler;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import clientinfo.ClientInfoProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import app.zones.VtmInfo;

import app.dialogs.DropSettingsDialog;

import logging.ErrorReporter;

import schedulers.MainScheduler;

import vtm.VtmGroupProvider;

import java.io.File;
import java.util.List;

import news.NewsProvider;

import app.order.OrderManager;

import app.payment.PaymentManager;

import promo.PromoManager;

import io.reactivex.disposables.Disposable;

import settings.AppSettings;

import auth.AuthStorage;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import app.util.HtmlUtils;

import vtm.VtmManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class MenuActivity extends LocaleActivity {

    protected DrawerLayout drawerLayout;
    protected ConstraintLayout taxiCompanyLogo;
    /**
     * When true, a click on the company logo in the content header runs closeDrawerMenu;
     * subclasses can set it to false to make that click do nothing.
     */
    protected boolean closeDrawerOnClick = true;
    /**
     * Stays null until setHostType is called. updateMenuVisibility compares against it: with null,
     * neither header branch runs and the become-driver item stays hidden.
     */
    private HostType hostType;
    private NavigationView navigationView;
    private View headerClickable;
    private TextView headerName;
    private TextView ordersHistoryItem;
    private TextView renviLorItem;
    private TextView becomeDriverItem;
    private TextView familyItem;
    private TextView favoritesItem;
    private TextView tariffsItem;
    private TextView myCodeItem;
    private TextView aboutCompanyItem;
    private TextView aboutCompanyName;
    private TextView newsItem;
    private TextView feedbackItem;
    private TextView settingsItem;
    private TextView aboutItem;
    private TextView testItem;
    private TextView paymentMethodsItem;
    private TextView paymentMethodsSubtitle;
    private TextView newsCounter;
    private View lockProfile;
    private View newsContainer;
    /**
     * Holds the news fetch started in loadChats so onDestroy can dispose it if it is still
     * running.
     */
    private Disposable subscription;

    private static void doNothing() {
        //Stub
    }

    /**
     * Success consumer for the news fetch; the loaded list is ignored here.
     */
    private static void onItemsLoaded(@SuppressWarnings("unused") List list) throws Exception {
    }

    private void onHeaderClick(View clickable) {
        if (closeDrawerOnClick) {
            closeDrawerMenu();
        }
    }

    /**
     * Shows the clear-cache dialog only when a current vtm key exists, is non-empty, and the
     * is_cleanable boolean resource is true. It returns true in every case, so the long press is
     * consumed and no ordinary click follows it.
     */
    private boolean onAboutLongClick(@SuppressWarnings("unused") View about) {
        String vtmKey = VtmGroupProvider.getInstance().getCurrentVtmKey();

        if (vtmKey != null && !vtmKey.isEmpty() && getResources().getBoolean(R.bool.is_cleanable)) {
            showClearCacheDialog(vtmKey);
        }

        return true;
    }

    private void openTariffs() {
        Analytics.getInstance().onTariffsClick();
        TariffsActivity.start(this);
    }

    private void openNews() {
        Analytics.getInstance().onNewsClick();

        NewsActivity.start(this, true, -1, -1, false);
    }

    private void openFeedbacks() {
        FeedbacksActivity.start(this);
    }

    private void openSettings() {
        SettingsActivity.start(this);
    }

    private void openAbout() {
        AboutActivity.start(this);
    }

    /**
     * Unauthorized users are sent to the auth screen instead of the profile screen, so the same
     * header tap has two destinations.
     */
    private void openProfile() {
        Analytics.getInstance().onAccountSectionClick();

        if (!AppSettings.getInstance().isAuthorized()) {
            AuthActivity.start(this);
        } else {
            UserInfoActivity.start(this);
        }
    }

    private void openOrdersHistory() {
        Analytics.getInstance().onAccountSectionClick();

        // The callback comes from the overridable getHistoryCallback, which lets subclasses react
        // when the history screen finishes.
        OrdersHistoryActivity.start(this, false, getHistoryCallback());
    }

    private void openRenviLor() {
        RenviLorActivity.start(this);
    }

    private void openPaymentOptions() {
        Analytics.getInstance().onPaymentOptionsClick();
        trackPaymentOptionsOpened();

        PaymentOptionsActivity.start(this);
    }

    private void openFamily() {
        // onFamilyResult is passed as a method reference so subclasses can override what happens
        // after the family screen returns.
        FamilyActivity.start(this, this::onFamilyResult);
        trackFamilyOpened();
    }

    private void openFavorites() {
        Analytics.getInstance().onFavoritesClick();

        FavoriteActivity.start(this);
    }

    private void openSharing() {
        Analytics.getInstance().onSharingClick();

        SharingActivity.start(this, SharingActivity.Source.MENU, null);
    }

    /**
     * Opens the company screen only if a vtm is already selected; otherwise the user goes to the
     * vtm selection screen first.
     */
    private void openTaxiCompany() {
        Analytics.getInstance().onTaxiCompanyClick();

        if (VtmGroupProvider.getInstance().hasSelectedVtm()) {
            TaxiCompanyActivity.start(this);
        } else {
            SelectVtmActivity.start(this);
        }
    }

    /**
     * Clears the stored data for this key before restartApp ends the process, so the restarted app
     * cannot read the stale data.
     */
    private void clearCacheAndRestart(String vtmKey) {
        VtmManager.getInstance().clearData(vtmKey);
        restartApp();
    }

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Undoes lockDrawerMenu, so the drawer can be swiped open again.
     */
    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * True when the current vtm has a stored phone or email, or when the stored chat links list is
     * non-empty. Because && binds tighter than ||, the last term is the whole expression links !=
     * null && !links.isEmpty(). With no current vtm the result is false, even if chat links exist.
     */
    private boolean hasContactLinks() {
        final VtmInfo vtm = VtmGroupProvider.getInstance().getCurrentVtm();
        String mcc = AuthStorage.getInstance().getPhone(vtm);

        VtmInfo vtm2 = VtmGroupProvider.getInstance().getCurrentVtm();
        if (vtm2 == null) {
            return false;
        }

        ChatsLinks links = AuthStorage.getInstance().getChatsLinks();
        String mail = AuthStorage.getInstance().getEmail(vtm);

        return !TextUtils.isEmpty(mcc) || !TextUtils.isEmpty(mail) || links != null && !links.isEmpty();
    }

    private void closeDrawerMenu() {
        onMenuOpened();
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void trackFamilyOpened() {
        Analytics.getInstance().logEvent("on_menu_family_open", new Bundle());
    }

    /**
     * Shown only for a logged-in client whose payment manager has balance enabled.
     * updateMenuVisibility calls this several times per refresh.
     */
    private boolean isBalanceVisible() {
        if (!ClientInfoProvider.getInstance().isLoggedIn()) {
            return false;
        }

        return PaymentManager.getInstance().isBalanceEnabled();
    }

    private void trackCompaniesOpened() {
        Analytics.getInstance().logEvent("on_menu_companies_list", new Bundle());
    }

    private void trackNewsOpened() {
        Analytics.getInstance().logEvent("on_menu_news", new Bundle());
    }

    private void trackOrdersHistoryOpened() {
        Analytics.getInstance().logEvent("on_menu_orders_history", new Bundle());
    }

    /**
     * Casts the NavigationView's first child to the library's internal NavigationMenuView and
     * turns off its vertical scrollbar.
     */
    private void hideScrollBar() {
        if (navigationView != null) {
            final NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    private void trackProfileOpened() {
        if (AppSettings.getInstance().isAuthorized()) {
            Analytics.getInstance().logEvent("on_menu_open_profile", new Bundle());
        }
    }


    private String getCompanyName() {
        VtmInfo vtm = VtmGroupProvider.getInstance().getCurrentVtm();
        if (null != vtm) {
            return vtm.getCompanyName();
        } else {
            return null;
        }
    }

    private void trackTariffsOpened() {
        Analytics.getInstance().logEvent("on_menu_tariffs", new Bundle());
    }

    private void trackPaymentOptionsOpened() {
        Analytics.getInstance().logEvent("on_payment_options_opened_from_menu", new Bundle());
    }

    /**
     * Maps the unread count to the badge. 0 hides it, 1 to 99 shows the number, and 100 or more
     * shows "99+". A negative count matches no branch and leaves visibility as it was. An
     * unauthorized user never sees the badge.
     */
    private void updateNewsCounter() {
        if (!AppSettings.getInstance().isAuthorized()) {
            newsCounter.setVisibility(View.GONE);
            return;
        }

        String vtmKey = VtmGroupProvider.getInstance().getCurrentVtmKey();
        long count = NewsProvider.getInstance().getUnreadCount(vtmKey);

        if (count == 0) {
            newsCounter.setVisibility(View.GONE);
        } else if (count > 0 && count < 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(count));
        } else if (count >= 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }

        // The width-to-height ratio can only be changed through a ConstraintSet, so the parent's
        // constraints are cloned, changed and applied back. A count of 5 gets 2:1 (twice as wide
        // as tall); a count of 2 gets 1:1.
        if (newsCounter.getParent() instanceof ConstraintLayout) {
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone((ConstraintLayout) newsCounter.getParent());

            if (count > 2) {
                constraints.setDimensionRatio(newsCounter.getId(), "2:1");
            } else {
                constraints.setDimensionRatio(newsCounter.getId(), "1:1");
            }

            constraints.applyTo((ConstraintLayout) newsCounter.getParent());
        }
    }

    private void setUserName() {
        if (AppSettings.getInstance().isAuthorized()) {
            String userName = AppSettings.getInstance().getUserName();
            headerName.setText(userName);
        }
    }

    /**
     * False when no ClientInfo is loaded yet. It decides both the visibility of the bundles item
     * and whether a tap on it does anything.
     */
    protected boolean isBundlesEnabled() {
        boolean isBundlesEnable;
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        isBundlesEnable = clientInfo != null && clientInfo.isBundlesEnabled();

        return isBundlesEnable;
    }

    /**
     * Empty hook that the click dispatcher posts for the become-driver item; subclasses override
     * it to open their screen.
     */
    protected void openBecomeDriver() {

    }

    /**
     * Places a tinted icon to the left of the text. It does nothing when the view is null or
     * drawableId is not positive. setCompoundDrawables uses the bounds given here, not the
     * intrinsic size: with a size of 48 px and a margin of 8 px, the icon spans 8..48, a 40 px
     * square offset by 8. An alpha of 255 is fully opaque and is left untouched.
     */
    private void styleMenuItem(TextView menuItemView, @DrawableRes int drawableId, int alpha) {
        final int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        final int margin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if (drawableId > 0 && menuItemView != null) {
            Drawable drawable = BitmapUtils.getTintedDrawable(drawableId, R.color.order_history_header_icon_color);
            if (drawable != null) {
                if (alpha < 255) {
                    drawable.setAlpha(alpha);
                }

                drawable.setBounds(margin, margin, size, size);
                menuItemView.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    /**
     * The bonus row appears only when bonuses are enabled, the client is registered and the bonus
     * is not negative. The value is formatted as a double with the format string supplied by
     * PaymentManager. In every other case, including no ClientInfo, the row is hidden.
     */
    private void bindBonus(View menuHeaderView) {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        final TextView bonusTextView = menuHeaderView.findViewById(R.id.menu_header_user_bonus);


        if (clientInfo != null && clientInfo.isBonusEnabled() && clientInfo.isRegistered()) {
            final double bonus = clientInfo.getBonus();

            if (bonus >= 0) {
                String bonusText = String.format(PaymentManager.getInstance().getBonusFormat(), bonus);

                bonusTextView.setText(bonusText);
                bonusTextView.setVisibility(View.VISIBLE);

            } else bonusTextView.setVisibility(View.GONE);
        } else bonusTextView.setVisibility(View.GONE);
    }

    /**
     * Variant of styleMenuItem for items with a subtitle: it uses the text tint color, starts at
     * smallest_margin from the top, and is 1.25 times as tall. With a size of 40 px the bottom
     * bound is 50 px. Unlike styleMenuItem it does not check drawableId, and alpha is set after
     * attaching, which still takes effect on the same drawable object.
     */
    private void styleMenuItemText(TextView menuItemView, @DrawableRes int drawableId, int alpha) {
        final int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        final int margin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        final int marginBottom = (int) getResources().getDimension(R.dimen.smallest_margin);

        if (menuItemView != null) {
            Drawable drawable = BitmapUtils.getTintedDrawable(drawableId, R.color.order_history_header_text_color);

            if (drawable != null) {
                drawable.setBounds(margin, marginBottom, size, (int) (size * 1.25));
                menuItemView.setCompoundDrawables(drawable, null, null, null);

                if (alpha < 255) {
                    drawable.setAlpha(alpha);
                }
            }
        }
    }

    private void inflateHeader(@LayoutRes int resId) {
        // Must come first, because setDrawer and every later findViewById search the view tree of
        // activity_menu.
        setContentView(R.layout.activity_menu);

        final LinearLayout contentContainer = findViewById(R.id.content_container);
        // With a non-null root, inflate attaches the layout to contentContainer and returns the
        // container itself. The lookups below therefore search the whole container.
        final View headerView = getLayoutInflater().inflate(resId, contentContainer);
        final View logoInner = headerView.findViewById(R.id.taxi_company_logo_clickable);
        taxiCompanyLogo = headerView.findViewById(R.id.taxi_company_logo);

        final String drawableName = "icon_menu";
        // Looks up an optional build-specific "icon_menu" drawable by name. getIdentifier returns
        // 0 when no such resource exists, which selects the fallback icon below.
        @SuppressLint("DiscouragedApi") final int logoResId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        final ImageView logoView = headerView.findViewById(R.id.taxi_company_logo_image);

        if (logoResId != 0) {
            logoInner.setBackgroundResource(0);
            int iconSize = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);

            logoView.setPadding(0, 0, 0, 0);

            // The logo is loaded with no disk cache and scaled to a square whose side is
            // extra_extra_large_margin.
            Glide.with(this).load(logoResId)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(iconSize, iconSize)
                    .into(logoView);


        } else {
            // Without a custom logo, the standard menu icon is tinted with the map button color
            // and given small padding.
            int noLogoPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
            logoView.setPadding(noLogoPadding, noLogoPadding, noLogoPadding, noLogoPadding);

            logoView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_menu_standard, R.color.map_buttons_color));
        }

        logoInner.setOnClickListener(v -> onHeaderClick(v));
    }


    /**
     * Every item is null-checked, so a layout may leave out any of them; every click goes into
     * onMenuItemClick. This assumes paymentMethodsSubtitle and aboutCompanyName exist whenever
     * their main item does. The news item gets no text here, and the payment item gets no icon:
     * updateMenuVisibility sets both, depending on provider state.
     */
    private void bindMenuItems() {
        if (navigationView != null) {
            // A tap on the menu root matches no case in onMenuItemClick, so it falls through to
            // default and only closes the drawer.
            navigationView.findViewById(R.id.menu_root).setOnClickListener(v -> onMenuItemClick(v));
        }
        if (ordersHistoryItem != null) {
            styleMenuItem(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (renviLorItem != null) {
            styleMenuItem(renviLorItem, R.drawable.icon_history_menu, 255);
            renviLorItem.setText(R.string.bundles_history_menu_title);
            renviLorItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (paymentMethodsItem != null) {
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (familyItem != null) {
            styleMenuItem(familyItem, R.drawable.ic_family, 255);
            familyItem.setText(R.string.nav_item_favorites_family_msg);
            familyItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (favoritesItem != null) {
            styleMenuItem(favoritesItem, R.drawable.icon_favorites, 255);
            favoritesItem.setText(R.string.menu_item_favorite_addresses);
            favoritesItem.setOnClickListener(v -> onMenuItemClick(v));
        }

        if (myCodeItem != null) {
            styleMenuItem(myCodeItem, R.drawable.icon_referral_code_menu_item, 255);
            myCodeItem.setText(R.string.menu_bottom_invite_friends);
            myCodeItem.setOnClickListener(v -> onMenuItemClick(v));
        }

        if (aboutCompanyItem != null) {
            styleMenuItemText(aboutCompanyItem, R.drawable.icon_comany_menu_item, 150);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            aboutCompanyName.setText(getCompanyName());
            aboutCompanyItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (tariffsItem != null) {
            styleMenuItem(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (newsItem != null) {
            styleMenuItem(newsItem, R.drawable.icon_news_menu, 255);
            // The listener sits on the news container, not the text view, so the whole row
            // including the counter badge is tappable.
            newsContainer.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (feedbackItem != null) {
            styleMenuItem(feedbackItem, R.drawable.ic_feedback, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (settingsItem != null) {
            styleMenuItem(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(v -> onMenuItemClick(v));
        }
        if (aboutItem != null) {
            styleMenuItem(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(v -> onMenuItemClick(v));
            aboutItem.setOnLongClickListener(v -> onAboutLongClick(v));
        }
        if (testItem != null) {
            styleMenuItem(testItem, R.drawable.ic_test, 150);
            testItem.setText("Debug item");
            testItem.setOnClickListener(v -> onMenuItemClick(v));
        }

        if (becomeDriverItem != null) {
            styleMenuItem(becomeDriverItem, R.drawable.ic_become_driver, 150);
            becomeDriverItem.setText(R.string.nav_item_become_driver);
            becomeDriverItem.setOnClickListener(v -> onMenuItemClick(v));
        }
    }

    private void showClearCacheDialog(String vtmKey) {
        DropSettingsDialog dialog = new DropSettingsDialog();
        // The listener captures the key that was current at long-press time, and that key is the
        // one cleared.
        dialog.setListener(() -> clearCacheAndRestart(vtmKey));
        dialog.show(getSupportFragmentManager(), "CLEAR_CACHE_DIALOG_DIALOG_TAG");
    }

    /**
     * Restarts the app by starting the launcher activity as the root of a fresh task, then ending
     * the process, so every singleton is rebuilt on the next start. If there is no package manager
     * or launch intent, it returns without restarting or exiting.
     */
    protected void restartApp() {
        final Context context = getApplicationContext();
        final PackageManager packageManager = context.getPackageManager();

        if (null == packageManager) {
            return;
        }

        final Intent mainIntent = packageManager.getLaunchIntentForPackage(getPackageName());

        if (null != mainIntent) {
            final Intent restartIntent = Intent.makeRestartActivityTask(mainIntent.getComponent());
            startActivity(restartIntent);
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Analytics events are logged right away, before the delayed start. Null views are ignored.
     */
    private void onMenuItemClick(View item) {
        if (item != null) {
            Handler handler;

            // Screens are opened with a short delay so the drawer can start closing first
            switch (item.getId()) {
                case R.id.menu_header_clickable:
                    trackProfileOpened();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openProfile(), 150);
                    break;

                case R.id.nav_item_orders_history:
                    trackOrdersHistoryOpened();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openOrdersHistory(), 150);
                    break;

                case R.id.nav_item_bundles_history:
                    // Bundles, family and news are checked again at tap time, because provider
                    // state can change after the menu was laid out. When a check fails, nothing
                    // opens, but the drawer still closes.
                    if (isBundlesEnabled()) {
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> openRenviLor(), 150);
                    }
                    break;

                case R.id.nav_item_payment_methods:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openPaymentOptions(), 150);
                    break;

                case R.id.nav_item_favorites_family:
                    // Uses the same rules as the family item's visibility except hasCompanyInfo.
                    if (isFamilyEnabled() && !isProfileIncomplete()) {
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> openFamily(), 150);
                    }
                    break;

                case R.id.nav_item_favorites_addresses:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openFavorites(), 150);
                    break;

                case R.id.nav_item_my_code:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openSharing(), 150);
                    break;

                case R.id.nav_item_become_driver:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openBecomeDriver, 150);
                    break;

                case R.id.nav_item_about_company:
                    trackCompaniesOpened();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openTaxiCompany(), 150);
                    break;
                case R.id.nav_item_tariffs:
                    trackTariffsOpened();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openTariffs(), 150);
                    break;

                case R.id.news_container:
                    if (newsItem.getVisibility() == View.VISIBLE) {
                        trackNewsOpened();
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> openNews(), 150);
                    }
                    break;

                case R.id.nav_item_feedback:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openFeedbacks(), 150);
                    break;

                case R.id.nav_item_settings:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openSettings(), 150);
                    break;

                case R.id.nav_item_about:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> openAbout(), 150);
                    break;
                default:
                    break;

            }

            // Runs for every non-null item, including the default case, so every tap closes the
            // drawer whether or not a screen is scheduled.
            closeDrawer();
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean isFamilyEnabled() {
        boolean isFamilyEnabled;

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        // False when no ClientInfo is loaded.
        isFamilyEnabled = (clientInfo != null) && clientInfo.isFamilyEnabled();

        return isFamilyEnabled;
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Recomputes which items show and which are enabled. Only navigationView is null-checked;
     * every item field is dereferenced, so bindNavItems must already have filled them. The drawer
     * listener makes sure of that by calling setupNavigationHeader first.
     */
    private void updateMenuVisibility() {
        if (navigationView != null) {
            PromoManager promo = PromoManager.getInstance();
            boolean isAuthorized = AppSettings.getInstance().isAuthorized();
            boolean isLoggedIn = ClientInfoProvider.getInstance().isLoggedIn();

            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            boolean isPartnerEnabled = clientInfo != null && clientInfo.isPartnerEnabled();
            boolean isMyCode = promo.isMyCodeEnabled();

            // While an order is being submitted, the profile lock overlay shows and the settings
            // and payment items are disabled.
            boolean isCreateOrder = OrderManager.getInstance().isSubmitting();

            lockProfile.setVisibility(isCreateOrder ? View.VISIBLE : View.GONE);
            settingsItem.setEnabled(!isCreateOrder);

            ordersHistoryItem.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
            favoritesItem.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
            renviLorItem.setVisibility(isBundlesEnabled() ? View.VISIBLE : View.GONE);

            VtmInfo vtmInfo = VtmGroupProvider.getInstance().getCurrentVtm();
            String url = AuthStorage.getInstance().getTariffsUrl(vtmInfo);
            // Tariffs appear only when the current vtm has a non-empty tariffs URL.
            tariffsItem.setVisibility(!TextUtils.isEmpty(url) ? View.VISIBLE : View.GONE);

            testItem.setVisibility(View.GONE);

            // Thanks to short-circuit evaluation, the URL is read only when the feature flag is
            // on. The item also needs the MAIN_ACTIVITY host.
            boolean anyPromoActive = PromoManager.getInstance().isBecomeDriverEnabled()
                    && !PromoManager.getInstance().getBecomeDriverUrl().isEmpty();

            becomeDriverItem.setVisibility(anyPromoActive && (hostType == HostType.MAIN_ACTIVITY) ? View.VISIBLE : View.GONE);

            NewsProvider newsProvider = NewsProvider.getInstance();
            if (isAuthorized && newsProvider.isAvailable()) {
                newsItem.setVisibility(View.VISIBLE);

                // The label depends on content: news and actions give one title, news alone
                // another, actions alone a third. With neither, the earlier text stays.
                if ((newsProvider.hasActions()) && newsProvider.hasNews()) {
                    newsItem.setText(R.string.nav_item_news);
                } else if (newsProvider.hasNews() && !newsProvider.hasActions()) {
                    newsItem.setText(R.string.push_provider_channel_name_news);
                } else if (!newsProvider.hasNews() && newsProvider.hasActions()) {
                    newsItem.setText(R.string.actions_tab_title);
                }

                updateNewsCounter();
            } else {
                newsItem.setVisibility(View.GONE);
                newsCounter.setVisibility(View.GONE);
            }

            // Family needs a family-enabled client, a profile that isProfileIncomplete does not
            // reject, and company info.
            familyItem.setVisibility((isFamilyEnabled() && !isProfileIncomplete()
                    && hasCompanyInfo()) ? View.VISIBLE : View.GONE);

            paymentMethodsItem.setVisibility(isBalanceVisible() ? View.VISIBLE : View.GONE);
            paymentMethodsSubtitle.setVisibility(isBalanceVisible() ? View.VISIBLE : View.GONE);

            // With the subtitle flag, the item gets small/medium vertical padding and the taller
            // text-style icon at alpha 150, with the subtitle shown. Without it, the item gets
            // normal padding and a full-opacity icon, and the parent is asked to lay out again.
            if (isBalanceVisible()) {
                paymentMethodsItem.setEnabled(!isCreateOrder);

                if (PromoManager.getInstance().isPaymentSubtitleEnabled()) {
                    paymentMethodsSubtitle.setVisibility(View.VISIBLE);
                    paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.small_margin), paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.medium_margin));
                    styleMenuItemText(paymentMethodsItem, R.drawable.icon_balance, 150);
                } else {
                    paymentMethodsSubtitle.setVisibility(View.GONE);
                    paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.normal_margin), paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.normal_margin));
                    styleMenuItem(paymentMethodsItem, R.drawable.icon_balance, 255);
                    paymentMethodsItem.getParent().requestLayout();
                }
            }

            // My code needs partner support, a logged-in client and the promo flag, all three.
            myCodeItem.setVisibility(isPartnerEnabled && isLoggedIn && isMyCode ? View.VISIBLE : View.GONE);


            // setupNavigationHeader re-enables the header just before this, so the host-type rule
            // decides the final state. The crew-selection host always disables it; the main host
            // disables it while an order is active.
            if (hostType == HostType.SELECT_CREW_ACTIVITY) {
                headerClickable.setEnabled(false);
            } else if (hostType == HostType.MAIN_ACTIVITY) {
                headerClickable.setEnabled(!OrderManager.getInstance().isOrderActive());
            }

            feedbackItem.setVisibility(!hasContactLinks() ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Hook run from the drawer listener when the drawer has fully opened, and also at the start of
     * closeDrawerMenu.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onMenuOpened() {

    }

    /**
     * Hook run when the drawer has fully closed.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onMenuClosed() {

    }

    /**
     * Resets the header to enabled on every rebuild; updateMenuVisibility may disable it again
     * afterwards.
     */
    private void setupHeaderClick() {
        if (headerClickable != null) {
            headerClickable.setEnabled(true);
            headerClickable.setOnClickListener(v -> onMenuItemClick(v));
        }
    }

    private void bindHeaderViews(View root) {
        headerName = root.findViewById(R.id.menu_header_icon_need_auth);
        lockProfile = root.findViewById(R.id.lock_profile);
    }

    /**
     * A profile.jpg in the app's internal files directory is loaded as a circle-cropped bitmap,
     * skipping both disk and memory caches, so a replaced file at the same path is decoded again.
     * Without the file, a padded default avatar is shown, centered inside the view.
     */
    private void loadProfileIcon(View root) {
        int iconSize = (int) getResources().getDimension(R.dimen.extra_large_margin);
        ImageView iconView = root.findViewById(R.id.menu_header_icon);

        File file = new File(getFilesDir(), "profile.jpg");
        if (file.exists()) {
            iconView.setPadding(0, 0, 0, 0);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Glide.with(this)
                    .asBitmap()
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(iconSize, iconSize)
                    .circleCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            iconView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Not used
                        }
                    });
        } else {
            int iconPadding = (int) getResources().getDimension(R.dimen.menu_header_icon_padding);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            Drawable defaultImg = BitmapUtils.getDrawable(R.drawable.ic_profile_default);

            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageDrawable(defaultImg);
        }
    }

    /**
     * Must be called before the drawer first settles, because updateMenuVisibility reads the value
     * then.
     */
    protected void setHostType(HostType hostType) {
        this.hostType = hostType;
    }

    private void setEditIcon(View root) {
        ImageView editIconView = root.findViewById(R.id.profile_edit_icon);
        editIconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_profile_edit));
    }

    /**
     * The rating shows only for an authorized user whose rating is above 0.01, so zero and missing
     * ratings hide the row. The format string gets two arguments: the text from
     * HtmlUtils.formatDecimal and the raw double. The star icon is attached even when the row is
     * hidden.
     */
    private void bindRating(View root) {
        final AppSettings settings = AppSettings.getInstance();
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        final TextView ratingTextView = root.findViewById(R.id.menu_header_user_rating);

        if (clientInfo != null && settings.isAuthorized() && clientInfo.getRating() > 0.01f) {
            final double rating = Math.max(0, clientInfo.getRating());
            String decimal = HtmlUtils.formatDecimal(rating);
            String formatted = String.format(AddressRepository.getInstance().getRatingFormat(), decimal, rating);

            ratingTextView.setText(formatted);
            ratingTextView.setVisibility(View.VISIBLE);
        } else {
            ratingTextView.setText(null);
            ratingTextView.setVisibility(View.GONE);
        }

        Drawable starIcon = BitmapUtils.getDrawable(R.drawable.ic_star);
        ratingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(starIcon, null, null, null);
    }

    private void setAnonymousName() {
        headerName.setText(R.string.menu_top_item_user_anon);
        headerName.setVisibility(View.VISIBLE);
    }

    /**
     * The scrim is set to the black65 color and the drawer elevation to 0. Menu items are bound
     * only when the layout contains nav_view.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            int drawerColor = getResources().getColor(R.color.black65);
            drawerLayout.setScrimColor(drawerColor);
            drawerLayout.setDrawerElevation(0);
        }

        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            hideScrollBar();
            setupNavigationHeader();
            bindMenuItems();
        }
    }

    /**
     * Rebuilds the header each time the drawer settles, picking up login, avatar, rating and bonus
     * changes. It returns early if the default avatar cannot be loaded, or if the navigation view
     * or its first header is missing; in that case bindNavItems is skipped as well.
     */
    private void setupNavigationHeader() {
        Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_profile_default);
        if (null == drawable) {
            return;
        }

        if (navigationView == null) {
            return;
        }

        View headerView = navigationView.getHeaderView(0);
        if (headerView == null) {
            return;
        }

        // Unlike the other header views, this one is found through the activity's whole view tree,
        // not inside headerView.
        headerClickable = findViewById(R.id.menu_header_clickable);

        bindHeaderViews(headerView);
        bindNavItems();
        loadProfileIcon(headerView);
        setEditIcon(headerView);
        bindRating(headerView);
        bindBonus(headerView);

        if (AppSettings.getInstance().isAuthorized()) {
            setUserName();
        } else {
            setAnonymousName();
        }

        setupHeaderClick();
    }

    /**
     * Any id missing from the current layout leaves its field null, and bindMenuItems then skips
     * that item.
     */
    private void bindNavItems() {
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        renviLorItem = navigationView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        familyItem = navigationView.findViewById(R.id.nav_item_favorites_family);
        favoritesItem = navigationView.findViewById(R.id.nav_item_favorites_addresses);
        myCodeItem = navigationView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = navigationView.findViewById(R.id.nav_item_about_company);
        aboutCompanyName = navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = navigationView.findViewById(R.id.nav_item_news);
        newsContainer = navigationView.findViewById(R.id.news_container);
        feedbackItem = navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = navigationView.findViewById(R.id.nav_item_about);
        becomeDriverItem = navigationView.findViewById(R.id.nav_item_become_driver);
        newsCounter = navigationView.findViewById(R.id.news_counter);
        testItem = navigationView.findViewById(R.id.nav_item_test);
    }

    private void setupDrawerListener() {
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                    onMenuOpened();
                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    onMenuClosed();
                }

                // STATE_SETTLING starts after a swipe is released or a programmatic open/close
                // begins, so the refresh happens on both opening and closing.
                @Override
                public void onDrawerStateChanged(int newState) {
                    // Refresh the menu contents as soon as the drawer starts moving
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        setupNavigationHeader();
                        updateMenuVisibility();
                    }
                }

                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                    // Not used
                }
            });
        }
    }


    /**
     * Fetches news for the current vtm key on the IO scheduler and handles the result on the main
     * scheduler. Errors go to ErrorReporter instead of crashing the stream.
     */
    private void loadChats() {
        String vtmKey = VtmGroupProvider.getInstance().getCurrentVtmKey();
        subscription = NewsProvider.getInstance().fetchNews(vtmKey)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(MenuActivity::onItemsLoaded, ErrorReporter.getInstance()::report);
    }

    protected void onFamilyResult() {

    }

    @Override
    protected void onDestroy() {
        // Disposes a fetch that is still running before the activity is torn down, so no result
        // arrives for a destroyed activity.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        super.onDestroy();
    }

    /**
     * Entry point for subclasses, normally called once while the activity is being created. The
     * order matters: inflateHeader sets the content view that setupDrawer searches.
     */
    protected void initMenu(@LayoutRes int contentLayout) {
        inflateHeader(contentLayout);
        setupDrawer();
        loadChats();
    }

    /**
     * Default finish callback for the orders-history screen, which does nothing; subclasses
     * override it to react.
     */
    protected OrdersHistoryActivity.FinishCallback getHistoryCallback() {
        return MenuActivity::doNothing;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean isProfileIncomplete() {
        boolean isProfileIncomplete;
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        PaymentManager manager = PaymentManager.getInstance();

        // True when there is no ClientInfo, or when the client is neither registered nor a family
        // member and family is unavailable or restricted. For example, an unregistered non-member
        // with family available and not restricted is not incomplete.
        isProfileIncomplete = (clientInfo == null ||
                (!clientInfo.isRegistered()
                        && !clientInfo.isFamilyMember()
                        && (!manager.isFamilyAvailable() || manager.isFamilyRestricted())));

        return isProfileIncomplete;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean hasCompanyInfo() {
        boolean hasCompanyInfo;
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        // False when no ClientInfo is loaded.
        hasCompanyInfo = (clientInfo != null) && clientInfo.hasCompanyInfo();

        return hasCompanyInfo;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs setupDrawer again so the drawer, header and items are re-bound for the new intent.
        setupDrawer();
    }

    /**
     * Tells which kind of screen hosts the menu; updateMenuVisibility uses it for the
     * become-driver item and for whether the header is enabled.
     */
    public enum HostType {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }
}

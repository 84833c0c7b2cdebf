/*
 * Shows a crew type's web page or HTML under a top bar, or a sign-up page in BECOME_DRIVER mode,
 * and sends tapped links to the dialer, mail apps, other activities or an external browser. The
 * crew type comes from setCrewType, or, during construction, from CrewTypeManager's current crew
 * type when that is a PARTNER or FRAME_PARTNER group. onContentReady builds a fresh WebView and
 * loads the frame URL, prepared HTML content or the become-driver URL. Back presses and top bar
 * clicks step back through page history for FRAME_PARTNER, or notify the CloseListener and destroy
 * the WebView.
 */
package menu2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.net.URISyntaxException;

import app.crew.CrewTypeManager;
import app.util.HtmlUtils;
import app.util.PhoneUtils;

import logging.ErrorReporter;

import style.ButtonBackgroundType;

import promo.PromoManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.activities.base.PermissionActivity;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class CrewWebView extends BaseOverScrollView {

    /**
     * Receives the close request; while it is null handleBack returns false and top bar clicks do
     * nothing.
     */
    private CloseListener listener;
    private TopBarView topBar;
    /**
     * Chooses what onContentReady loads and how back behaves; when null, back and top bar clicks
     * close the view directly.
     */
    private CrewType crewType;

    private ConstraintLayout rootLayout;
    /**
     * Replaced on every setupWebView call and stays null until onContentReady has built one,
     * either for a crew type or in BECOME_DRIVER mode.
     */
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Stays at this default while the constructor runs, so loadCrewType always sees
     * PARTNER_CREW_TYPE there.
     */
    private WorkMode workMode = WorkMode.PARTNER_CREW_TYPE;

    public CrewWebView(Context context) {
        super(context);
        // Runs before any setter can be called, so no crew type has been set yet when loadCrewType
        // checks the field.
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_taxophone_web_view, this, true);
        setupTopBar();
        rootLayout = findViewById(R.id.root);
        progressBar = findViewById(R.id.page_load_bar);
        loadCrewType();
    }

    /**
     * Adopts the globally current crew type only if none is set yet, only in partner mode, and
     * only for the PARTNER or FRAME_PARTNER groups; any other group leaves crewType null.
     */
    private void loadCrewType() {
        if (crewType != null) {
            return;
        }

        if (workMode != WorkMode.PARTNER_CREW_TYPE) {
            return;
        }

        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        if (currentCrewType == null) {
            return;
        }

        CrewType.CrewGroupProperties crewType = currentCrewType.getGroupProperties();
        if (crewType == CrewType.CrewGroupProperties.PARTNER ||
                crewType == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            this.crewType = currentCrewType;
        }

    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        if (topBar == null) {
            // If the layout has no top bar, none of the bar setup below runs.
            return;
        }
        topBar.setClickListener(this::onTopBarClick);
        topBar.setupButtons(true, false);
        topBar.setShouldShowTitle(true);
        topBar.updateTitle();
        topBar.setBackgroundType(ButtonBackgroundType.WHITE);
        topBar.setBackBackgroundType(ButtonBackgroundType.WHITE);
        topBar.updateView();
    }

    private void setupWebView() {
        webView = createWebView();

        // setSafeBrowsingEnabled exists only from API 26, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar once a page finishes loading; onPageStarted shows it
                // again for each new navigation.
                progressBar.setVisibility(GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // When no crew type is set, links are handled as for PARTNER, so the scheme
                // handling below still applies.
                CrewType.CrewGroupProperties crewType;
                if (CrewWebView.this.crewType != null) {
                    crewType = CrewWebView.this.crewType.getGroupProperties();
                } else {
                    crewType = CrewType.CrewGroupProperties.PARTNER;
                }

                // Any other group skips all interception, and the final return false lets the
                // WebView load the URL itself.
                if ((crewType == CrewType.CrewGroupProperties.PARTNER ||
                        crewType == CrewType.CrewGroupProperties.FRAME_PARTNER)) {

                    if (url != null && !url.isEmpty()) {
                        if (url.startsWith("tel:")) {
                            // Takes everything after the first "tel:" and trims it, so "tel:
                            // 12345" becomes "12345".
                            String phone = url.substring(url.indexOf("tel:") + 4).trim();


                            if ((getContext() instanceof AppCompatActivity) && !phone.isEmpty()) {
                                PhoneUtils.dial((AppCompatActivity) getContext(), phone);
                            }

                            // The link is consumed even when nothing was dialed, so the WebView
                            // never tries to load a tel: URL itself.
                            return true;
                        }

                        if (url.startsWith("mailto")) {
                            // Only the recipient address from the mailto link is copied into the
                            // send intent; the message/rfc822 type limits the choice to
                            // email-capable apps.
                            MailTo mailTo = MailTo.parse(url);

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                            emailIntent.setType("message/rfc822");


                            // Activities are started only from an Activity context and only when
                            // some app handles the intent. Otherwise nothing is started and the
                            // link is still consumed.
                            if ((getContext() instanceof AppCompatActivity)
                                    && emailIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                getContext().startActivity(emailIntent);
                            }

                            return true;
                        }

                        // intent: and market: links are parsed as intent URIs, limited to
                        // browsable targets, and started only when an activity matches with the
                        // default category and the context is an Activity. Parse errors are
                        // reported, and the link is consumed in every case.
                        if (url.startsWith("intent") || url.startsWith("market")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    restrictToBrowsable(intent);
                                    PackageManager packageManager = getContext()
                                            .getApplicationContext()
                                            .getPackageManager();

                                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (info != null) {
                                        if (getContext() instanceof AppCompatActivity) {
                                            getContext().startActivity(intent);
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                ErrorReporter.getInstance().report(e);
                            }

                            return true;
                        }

                        // callto: links go through the same parse-and-resolve path, but when no
                        // activity matches they are rewritten to tel: and dialed.
                        if (url.startsWith("callto:")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    restrictToBrowsable(intent);
                                    PackageManager packageManager = getContext()
                                            .getApplicationContext()
                                            .getPackageManager();

                                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (info != null) {
                                        if (getContext() instanceof AppCompatActivity) {
                                            getContext().startActivity(intent);
                                        }
                                    } else {
                                        // No app handles callto:, fall back to dialing the number
                                        String phone = url.replace("callto:", "tel:");
                                        if (phone.startsWith("tel:")) {
                                            phone = phone.substring(url.indexOf("tel:") + 5).trim();
                                            if ((getContext() instanceof AppCompatActivity) && !phone.isEmpty()) {
                                                PhoneUtils.dial((AppCompatActivity) getContext(), phone);
                                            }
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                ErrorReporter.getInstance().report(e);
                            }

                            return true;
                        }

                        // "http" matches both http and https. Such links open outside the app only
                        // for PARTNER, while FRAME_PARTNER pages navigate inside the WebView.
                        if (url.startsWith("http") && crewType == CrewType.CrewGroupProperties.PARTNER) {
                            try {
                                Uri data = Uri.parse(url);
                                if (data != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, data);
                                    PackageManager packageManager = getContext()
                                            .getApplicationContext()
                                            .getPackageManager();

                                    ComponentName componentName = intent.resolveActivity(packageManager);
                                    if (componentName != null) {
                                        getContext().startActivity(intent);
                                        return true;
                                    }

                                    // When no browser can take the link, the message is shown and
                                    // control reaches the final return false, so the WebView loads
                                    // the page itself.
                                    showNoBrowserMessage();
                                }
                            } catch (Exception e) {
                                ErrorReporter.getInstance().report(e);
                            }
                        }
                    }
                }

                // Returning false lets the WebView perform the navigation.
                return false;
            }
        });
    }

    /**
     * Handles top bar clicks. For FRAME_PARTNER with page history the WebView goes back one page;
     * without history the case falls through into PARTNER, which closes and destroys the WebView.
     * Other groups are ignored, and a null group returns at once.
     */
    private void onTopBarClick(View v) {
        if (listener != null) {
            final CloseListener listenerCopy = listener;
            if (crewType != null) {
                CrewType.CrewGroupProperties crewType = this.crewType.getGroupProperties();
                if (crewType == null) {return;}
                switch (crewType) {
                    case FRAME_PARTNER:
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return;
                        }
                    case PARTNER:
                        listenerCopy.close();
                        removeWebView();
                        break;
                    default:
                        break;
                }
            } else {
                listenerCopy.close();
                removeWebView();
            }
        }
    }

    /**
     * Fills the string's single format argument with an empty string and trims what is left. The
     * text goes through the host PermissionActivity when there is one, otherwise it is shown as a
     * toast.
     */
    private void showNoBrowserMessage() {
        String message = String.format(
                getContext().getString(R.string.activity_taxi_company_no_browser), "")
                .trim();

        if (getContext() instanceof PermissionActivity) {
            ((PermissionActivity) getContext()).showTextMessage(message);
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the BROWSABLE category and clears any explicit component and selector named in the URI.
     * Resolution can then only pick activities that declare they may be opened from a browser
     * link.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    /**
     * Hands the link to whichever activity handles ACTION_VIEW for it. openCrewLink is its only
     * caller.
     */
    private void openExternalUrl(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        getContext().startActivity(intent);
    }

    /**
     * Detaches the WebView and destroys it. The field keeps pointing at the destroyed instance
     * until setupWebView replaces it.
     */
    private void removeWebView() {
        rootLayout.removeView(webView);
        if (webView != null) {
            webView.destroy();
        }
    }

    private WebView createWebView() {
        WebView webView = new WebView(getContext());
        // Gives the view a zero size; the constraints applied below set its real bounds.
        webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // Removes and destroys any WebView left in the root, so repeated onContentReady calls do
        // not stack WebViews.
        int childCount = rootLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = rootLayout.getChildAt(i);
            if (view instanceof WebView) {
                rootLayout.removeView(view);
                ((WebView) view).destroy();
            }
        }

        webView.setId(R.id.web_view);

        // Inserted at index 1, right after the root's first child, so any later children draw
        // above it.
        rootLayout.addView(webView, 1);

        // clone copies the constraints of all current children, so applying the set keeps their
        // layout. The new view is then pinned below the top bar and to the parent's start, end and
        // bottom.
        ConstraintSet movingConstraint = new ConstraintSet();
        movingConstraint.clone(rootLayout);
        movingConstraint.connect(
                R.id.web_view,
                ConstraintSet.TOP,
                R.id.top_bar_view,
                ConstraintSet.BOTTOM,
                0);

        movingConstraint.connect(
                R.id.web_view,
                ConstraintSet.START,
                rootLayout.getId(),
                ConstraintSet.START,
                0);
        movingConstraint.connect(
                R.id.web_view,
                ConstraintSet.END,
                rootLayout.getId(),
                ConstraintSet.END,
                0);
        movingConstraint.connect(
                R.id.web_view,
                ConstraintSet.BOTTOM,
                rootLayout.getId(),
                ConstraintSet.BOTTOM,
                0);
        movingConstraint.applyTo(rootLayout);
        return webView;
    }

    /**
     * Returns true when the back press was consumed. It returns false when there is no listener or
     * the view is not laid out yet.
     */
    public boolean handleBack() {
        if (listener == null) {return false;}
        if (isLaidOutCompat()) {
            if (workMode != WorkMode.BECOME_DRIVER) {
                if (crewType != null) {

                    CrewType.CrewGroupProperties crewTypeProperties = crewType.getGroupProperties();
                    // A PARTNER page has no in-page history to walk, so back closes the view at
                    // once.
                    if (crewTypeProperties == CrewType.CrewGroupProperties.PARTNER) {
                        listener.close();
                        removeWebView();
                        return true;
                    }

                    if (crewTypeProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        } else {
                            listener.close();
                            removeWebView();
                            return true;
                        }
                    }

                    // Crew types of any other group leave the back press to the caller.
                    return false;
                }
            }

            // Reached in BECOME_DRIVER mode, or when no crew type is set.
            listener.close();
            removeWebView();
            return true;
        }

        return false;
    }

    /**
     * Opens the crew's site URL (PARTNER) or frame URL (FRAME_PARTNER) in an external app,
     * trimmed. A null or empty URL, or a null group, does nothing.
     */
    public void openCrewLink() {
        if (crewType != null) {
            CrewType.CrewGroupProperties crewTypeProperties = crewType.getGroupProperties();
            if (crewTypeProperties == null) {return;}
            if (crewTypeProperties == CrewType.CrewGroupProperties.PARTNER) {
                if (crewType.getSiteUrl() == null || crewType.getSiteUrl().isEmpty()) {return;}
                openExternalUrl(crewType.getSiteUrl().trim());
                return;
            }

            if (crewTypeProperties == CrewType.CrewGroupProperties.FRAME_PARTNER){
                if (crewType.getFrameUrl() == null || crewType.getFrameUrl().isEmpty()) {return;}
                openExternalUrl(crewType.getFrameUrl().trim());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (webView != null){
            // Passing true also deletes the cache files on disk. The WebView itself is not
            // destroyed here.
            webView.clearCache(true);
        }

        super.onDetachedFromWindow();
    }

    /**
     * A set crew type takes priority over workMode. Each branch calls setupWebView first, because
     * the settings below need the new instance.
     */
    @Override
    public void onContentReady() {
        if (crewType != null) {
            setupWebView();

            if (crewType.getTitle() != null) {
                topBar.setTitle(crewType.getTitle());
            }

            // Frame pages get JavaScript, DOM storage, no caching, pinch zoom without on-screen
            // buttons and a wide viewport. An initial scale of 0 leaves the zoom at the WebView's
            // default.
            if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(0);
                // Without a frame URL the WebView stays configured but empty.
                if (crewType.getFrameUrl() == null) {return;}
                webView.loadUrl(crewType.getFrameUrl());
                return;
            }

            if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // An alpha of 1 out of 255 makes the background almost fully transparent white, so
                // the layout behind shows through.
                webView.setBackgroundColor(Color.argb(1, 255, 255 ,255));
                webView.getSettings().setDefaultFontSize(12);
                webView.getSettings().setStandardFontFamily("Roboto-Regular");
                if (crewType.getHtmlContent() == null) {return;}
                // The HTML is passed through HtmlUtils.prepareHtml and loaded with no base URL or
                // history URL.
                webView.loadDataWithBaseURL(
                        null,
                        HtmlUtils.prepareHtml(crewType.getHtmlContent()),
                        "text/html",
                        "utf-8",
                        null);
                return;
            }

            // Other groups get an empty WebView.
            return;
        }

        // Without a crew type only BECOME_DRIVER loads anything. PARTNER_CREW_TYPE mode without a
        // crew type shows just the top bar.
        CrewWebView.WorkMode workMode = this.workMode;

        if (workMode == WorkMode.BECOME_DRIVER) {
            setupWebView();
            topBar.setTitle(getContext().getString(R.string.nav_item_become_driver));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.setInitialScale(0);
            // An empty become-driver URL leaves the configured WebView blank.
            if (PromoManager.getInstance().getBecomeDriverUrl().isEmpty())  {return;}
            webView.loadUrl(PromoManager.getInstance().getBecomeDriverUrl());
        }
    }

    /**
     * Takes effect only if called before onContentReady, and replaces any crew type adopted during
     * construction.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * Read by onContentReady and handleBack. A crew type adopted in the constructor stays set even
     * after BECOME_DRIVER is chosen, and onContentReady still prefers it.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public enum WorkMode {
        PARTNER_CREW_TYPE,
        BECOME_DRIVER
    }

    public interface CloseListener {
        void close();
    }
}

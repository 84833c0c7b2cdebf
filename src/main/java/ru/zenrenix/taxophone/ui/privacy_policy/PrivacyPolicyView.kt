/*
 * Renders the privacy policy in one of two modes chosen by the caller. showDialog shows the text
 * with a header and an accept button wired to the given handler. showText shows the text alone,
 * hides the header and button, and clears the button's listener. Construction inflates the layout
 * into this view, binds the child views and sets their fixed texts, so the bound fields are ready
 * before any show call. initTopBar configures the top bar and forwards its clicks to the back
 * callback.
 */
package ru.zenrenix.taxophone.ui.privacy_policy

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import butterknife.BindView
import butterknife.ButterKnife

import privacypolicy.PrivacyPolicyView2
import style.ButtonBackgroundType
import mvp.BackCallback

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class PrivacyPolicyView(context: Context) : BaseOverScrollView(context), PrivacyPolicyView2 {
    @BindView(R.id.scrollView)
    lateinit var scrollView: NestedScrollView

    @BindView(R.id.policyHeader)
    lateinit var policyHeader: TextView

    @BindView(R.id.policyContent)
    lateinit var policyContent: TextView

    @BindView(R.id.acceptButton)
    lateinit var acceptButton: Button

    init {
        setupView()
    }

    override fun showDialog(content: Spanned, acceptHandler: () -> Unit) {
        policyContent.text = content
        // LinkMovementMethod makes link spans in the Spanned content respond to taps.
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE

        acceptButton.visibility = View.VISIBLE
        policyHeader.visibility = View.VISIBLE

        acceptButton.setOnClickListener { acceptHandler() }

        // The top margin is added only in this mode, where the header is visible.
        applyContentMargin(true)
    }

    override fun showText(text: Spanned) {
        policyContent.text = text
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE

        acceptButton.visibility = View.GONE
        policyHeader.visibility = View.GONE

        // Clearing the listener means the hidden accept button cannot still invoke a handler from
        // an earlier showDialog call.
        acceptButton.setOnClickListener(null)

        applyContentMargin(false)
    }

    override fun initTopBar(topBarView: TopBarView, backCallback: BackCallback?, title: String, showAbout: Boolean) {
        topBarView.shouldShowTitle = true
        topBarView.setupButtons(showAbout, false)
        topBarView.prepareLayout()

        topBarView.backgroundType = ButtonBackgroundType.WHITE
        topBarView.backBackgroundType = ButtonBackgroundType.WHITE

        // With a null backCallback the click does nothing.
        topBarView.clickListener = View.OnClickListener { onBackClick(backCallback, it) }
        topBarView.title = title
        topBarView.updateView()
    }

    override fun onContentReady() {

    }

    private fun setupView() {
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_privacy_policy_view, this, true)

        ButterKnife.bind(this)
        // applyOverScrollMode needs scrollView, which exists only after the inflate and bind
        // above.
        applyOverScrollMode(scrollView)

        bindTexts()
    }

    private fun bindTexts() {
        policyHeader.text = context.getText(R.string.privacy_policy_changes_header)
        acceptButton.text = context.getText(R.string.privacy_policy_title)
    }

    private fun applyContentMargin(canApplyMargin: Boolean) {
        if (canApplyMargin) {
            // The cast throws unless the parent supplies MarginLayoutParams. Reassigning the
            // params and calling requestLayout makes the new margin take effect in both branches.
            val layoutParams = policyContent.layoutParams as ViewGroup.MarginLayoutParams
            // getDimension returns pixels as a float, and toInt truncates the fraction.
            layoutParams.topMargin =
                context.resources.getDimension(R.dimen.large_margin).toInt()
            policyContent.layoutParams = layoutParams
            policyContent.requestLayout()
        } else {
            val layoutParams = policyContent.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = 0

            policyContent.layoutParams = layoutParams
            policyContent.requestLayout()
        }
    }

    private fun onBackClick(backCallback: BackCallback?, view: View) {
        backCallback?.call()
    }
}

/*
 * Hosts the privacy policy screen. launch passes a mode extra. onCreate binds views, builds the
 * presenter and view through injection, and places the view into the container. It then hands the
 * presenter the status from readMode, this activity as callback and the top bar before starting
 * it. Back presses from both the system and the top bar go through onBackPressed, which lets them
 * through only when the presenter reports isPolicyRequired. Acceptance arrives in onAccepted,
 * which opens the main screen and closes this one.
 */
package ru.zenrenix.taxophone.ui.privacy_policy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import app.di2.PrivacyPolicyActivityInjectorFactory
import app.di3.PrivacyPolicyModule
import privacypolicy.PrivacyPolicyPresenter
import privacypolicy.PrivacyPolicyStatus
import privacypolicy.PrivacyPolicyView2
import mvp.BackCallback
import ru.zenrenix.taxophone.view.activities.BaseActivity
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class PrivacyPolicyActivity : BaseActivity(), BackCallback, PrivacyPolicyPresenter.Callback {

    lateinit var presenter: PrivacyPolicyPresenter
    lateinit var view: PrivacyPolicyView2
    @BindView(R.id.container) lateinit var container: ViewGroup
    @BindView(R.id.top_bar_view) lateinit var topBarView: TopBarView

    companion object {

        /**
         * JvmStatic lets Java callers use PrivacyPolicyActivity.launch directly. The mode is
         * stored as an Int extra under the same key that readMode reads back.
         */
        @JvmStatic
        fun launch(activity: Activity, mode: Int) {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            intent.putExtra("mode", mode)
            activity.startActivity(intent)
        }
    }

    // The "mode" extra: 1 shows the updated policy, anything else the current one
    private fun readMode(): PrivacyPolicyStatus {
        var status = PrivacyPolicyStatus.CURRENT
        if (intent != null && intent.extras != null) {
            // getInt returns 0 when the key is absent, so an extras bundle without mode also
            // yields CURRENT, and the empty else branch keeps the CURRENT default.
            when (intent.extras!!.getInt("mode")) {
                0 -> status = PrivacyPolicyStatus.CURRENT
                1 -> status = PrivacyPolicyStatus.UPDATED
                else -> {
                }
            }
        }
        return status
    }

    fun initPresenter() {
        PrivacyPolicyActivityInjectorFactory
            .builder()
            .setComponent(PrivacyPolicyModule(this))
            .build()
            .inject(this)
    }

    override fun onAccepted() {
        MainActivity.start2(this)
        // Finishing removes the policy screen, so back from the main screen does not come back
        // here.
        finish()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // When isPolicyRequired is false the press is swallowed and the screen stays open.
        if (presenter.isPolicyRequired) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        ButterKnife.bind(this)
        initPresenter()

        // container and view are lateinit, so ButterKnife.bind and initPresenter above must run
        // first, otherwise reading them throws.
        setViewInContainerById(container.id, view as View)

        // Status and callback are handed over before attachView and start in this sequence.
        presenter.setPolicyStatus(readMode())
        presenter.setCallback(this)
        presenter.attachView(view)

        presenter.setupTopBar(topBarView, this)

        presenter.showContent()
        presenter.start()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, PrivacyPolicyActivity::class.java)
        redirectToInitial()
    }
}

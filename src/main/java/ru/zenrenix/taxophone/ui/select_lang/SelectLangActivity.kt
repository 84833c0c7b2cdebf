/*
 * Hosts the language selection screen with an injected presenter and view. onCreate binds views,
 * injects, places the view in the container, attaches it, sets the callback, sets up the top bar,
 * then starts the presenter. The presenter reaches back through showConfirmDialog, whose answer
 * goes to confirmLanguageChange or cancelLanguageChange. It also reaches back through
 * onLanguageChanged, which reloads the screen.
 */
package ru.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import app.di2.SelectLangActivityInjectorFactory
import app.di3.SelectLangModule
import selectlang.SelectLangPresenter
import selectlang.SelectLangViewContract
import mvp.BackCallback
import ru.zenrenix.taxophone.view.activities.BaseActivity
import dialogs.LanguageDialog
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class SelectLangActivity : BaseActivity(), BackCallback, SelectLangPresenter.Callback {

    lateinit var presenter: SelectLangPresenter
    lateinit var view: SelectLangViewContract
    @BindView(R.id.container) lateinit var container: ViewGroup
    @BindView(R.id.top_bar_view) lateinit var topBarView: TopBarView

    companion object {

        /**
         * Without JvmStatic, Java callers reach this through SelectLangActivity.Companion.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SelectLangActivity::class.java))
        }
    }

    fun initPresenter() {
        SelectLangActivityInjectorFactory
            .builder()
            .setComponent(SelectLangModule(this))
            .build()
            .inject(this)
    }

    override fun showConfirmDialog() {
        val languageDialog = LanguageDialog()
        // Not cancelable, so back or an outside tap cannot close the dialog. Only the two listener
        // paths dismiss it, each after informing the presenter.
        languageDialog.isCancelable = false
        languageDialog.setListener(object : LanguageDialog.Listener {
            override fun onConfirm() {
                presenter.confirmLanguageChange()
                languageDialog.dismiss()
            }

            override fun onCancel() {
                presenter.cancelLanguageChange()
                languageDialog.dismiss()
            }
        })
        languageDialog.show(supportFragmentManager, "SELECT_LANGUAGE_DIALOG")
    }

    override fun onLanguageChanged() {
        reloadScreen()
    }

    override fun call() {
        // onBackPressed is not overridden here, so the top bar back button behaves like the system
        // back key.
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        ButterKnife.bind(this)
        initPresenter()

        // container and view are lateinit and must be assigned by the bind and inject calls above
        // before this line.
        setViewInContainerById(container.id, view as View)
        presenter.attachView(view)
        presenter.setCallback(this)
        presenter.setupTopBar(topBarView, this)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, SelectLangActivity::class.java)
    }
}

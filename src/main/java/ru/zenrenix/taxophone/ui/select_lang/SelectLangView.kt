/*
 * Shows the list of languages in a RecyclerView and configures the top bar for the language
 * screen. showLanguages builds a fresh LanguageAdapter on each call and forwards the Int the
 * adapter reports on selection to the supplied listener. Back clicks on the top bar go to the
 * given BackCallback.
 */
package ru.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import language.AddressItem
import mvp.BackCallback
import selectlang.SelectLangViewContract
import adapters.LanguageAdapter
import style.ButtonBackgroundType

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class SelectLangView(context: Context) : BaseOverScrollView(context), SelectLangViewContract {

    @BindView(R.id.languages_list)
    lateinit var languagesRecyclerView: RecyclerView

    init {
        setupView()
    }

    override fun showLanguages(languages: List<AddressItem>, selectListener: (Int) -> Unit) {
        // A new adapter per call replaces any earlier one, so a listener from a previous call no
        // longer receives selections.
        val adapter = LanguageAdapter()
        adapter.setOnItemSelectedListener { notifySelected(selectListener, it) }
        languagesRecyclerView.layoutManager = LinearLayoutManager(context)
        languagesRecyclerView.adapter = adapter
        adapter.setItems(languages)
        adapter.refresh()
    }

    override fun initTopBar(topBarView: TopBarView, backCallback: BackCallback?) {
        topBarView.shouldShowTitle = true
        topBarView.setupButtons(true, false)
        topBarView.prepareLayout()

        topBarView.backgroundType = ButtonBackgroundType.WHITE
        topBarView.backBackgroundType = ButtonBackgroundType.WHITE

        topBarView.clickListener = View.OnClickListener { onBackClick(backCallback, it) }
        // The title comes from a fixed string resource, read through the top bar's own context.
        topBarView.title = topBarView.context.getString(R.string.activity_select_lang_title)
        topBarView.updateView()
    }

    override fun onContentReady() {

    }

    private fun setupView() {
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_select_lang_view, this, true)

        ButterKnife.bind(this)
    }

    private fun onBackClick(backCallback: BackCallback?, view: View) {
        // A null callback leaves back clicks without effect.
        backCallback?.call()
    }

    private fun notifySelected(selectListener: (Int) -> Unit, position: Int) {
        selectListener(position)
    }
}

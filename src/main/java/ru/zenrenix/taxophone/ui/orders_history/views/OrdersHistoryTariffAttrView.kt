/*
 * Shows the crew group name and one text row per requirement for a finished history item.
 * historyItem must be set before onContentReady, because both bind steps assert it is non-null.
 * onContentReady binds the crew group first and the requirements second. Then, if both parts ended
 * up GONE, it hides this whole view. Nothing in this class sets the view back to VISIBLE.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import session.AppSession

class OrdersHistoryTariffAttrView(context: Context, attrs: AttributeSet?) :
    BaseOverScrollView(context, attrs) {

    @BindView(R.id.crew_group_text_view)
    lateinit var crewGroupTextView: TextView
    @BindView(R.id.requirements_list_layout)
    lateinit var requirementsListLayout: LinearLayout

    var historyItem: OrdersHistoryItem? = null

    init {
        initView()
    }

    /**
     * An unfinished order always hides the name. A finished order with no crew group only clears
     * the text and leaves visibility as it was.
     */
    private fun bindCrewGroup() {
        val order = historyItem!!
        if (!order.isFinished) {
            crewGroupTextView.text = null
            crewGroupTextView.visibility = GONE
        } else {
            val crewType = order.crewGroup
            if (crewType == null) {
                crewGroupTextView.text = null
            } else {
                var crewTypeName: String?
                if (crewType is DefaultCrewType) {
                    val crewGroupId = order.historyItemDetails.crewTypeId
                    crewTypeName = AppSession.getInstance().getCrewTypeName(crewGroupId)
                    crewGroupTextView.visibility =
                        if (!TextUtils.isEmpty(crewTypeName)) VISIBLE else GONE
                } else {
                    crewTypeName = crewType.name
                    crewGroupTextView.visibility = VISIBLE
                }
                crewGroupTextView.text = crewTypeName
            }
        }
    }

    /**
     * Old rows are removed first, so binding again never duplicates requirements. A finished order
     * with at least one requirement gets one row each, capped at two lines with an end ellipsis
     * and 65% opacity, and the method returns with the layout visible. Every other case, including
     * a null or empty list, falls through to GONE.
     */
    private fun bindRequirements() {
        val order = historyItem!!
        if (order.isFinished) {
            val requirementsList = order.requirementsList
            requirementsListLayout.removeAllViews()
            if (requirementsList != null && !requirementsList.isEmpty()) {
                for (requirement in requirementsList) {
                    val requirementTextView = EllipsizedTextView(context)
                    context?.run {
                        requirementTextView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        requirementTextView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        requirementTextView.setTextColor(
                            ContextCompat.getColor(this, R.color.order_history_text_color)
                        )
                        requirementTextView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            resources.getDimension(R.dimen.small_text_size)
                        )
                        requirementTextView.maxLines = 2
                        requirementTextView.alpha = 0.65f
                        requirementTextView.ellipsize = TextUtils.TruncateAt.END
                    }
                    requirementTextView.text = requirement
                    requirementsListLayout.addView(requirementTextView)
                }
                requirementsListLayout.visibility = VISIBLE
                return
            }
        } else {
            requirementsListLayout.removeAllViews()
        }
        requirementsListLayout.visibility = GONE
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_attr_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * Only hides this view. For example, a finished order with a named crew type stays visible
     * even when it has no requirements.
     */
    private fun updateVisibility() {
        if (crewGroupTextView.visibility == GONE && requirementsListLayout.visibility == GONE) {
            visibility = GONE
        }
    }

    public override fun onContentReady() {
        bindCrewGroup()
        bindRequirements()
        updateVisibility()
    }
}

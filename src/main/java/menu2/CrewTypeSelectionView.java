/*
 * Shows crew types in a pager and turns the recorded page into a stored crew type choice.
 * onContentReady records the pager's current page and loads the unfiltered crew type list into the
 * pager adapter. confirmSelection then looks up the crew type at that page, keeps it only if it is
 * special transport, saves its id and the selected flag in AppPreferences, and resets the page and
 * choice. currentPage, crewType, pager and listener come from CrewGroupView.
 */
package menu2;

import android.content.Context;

import app.crew.CrewTypeManager;

import java.util.List;

import menu.MenuFooterState;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;

/**
 * {@link CrewGroupView} with the list of CrewTypes
 */
public class CrewTypeSelectionView extends CrewGroupView {

    public CrewTypeSelectionView(Context context) {
        super(context);
        initViews();
    }

    /**
     * @return true if selection should be started, false if selection is not available
     */
    public boolean openSelection() {
        if (listener == null || !super.isLaidOutCompat()) {
            return false;
        }

        listener.onSelectionRequested(MenuFooterState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        return true;
    }

    public void confirmSelection() {
        // Both paths end with crewType null and currentPage -1, the same state as when no page has
        // been recorded.
        if (currentPage >= 0) {
            selectCurrentCrewType();
            if (crewType != null) {
                AppPreferences.getInstance().setCrewTypeId(crewType.getId());
                AppPreferences.getInstance().setCrewTypeSelected(true);
            }
        }

        crewType = null;
        currentPage = -1;
    }

    private void selectCurrentCrewType() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getFilteredCrewTypes(false);

        // Reads the same list that loadCrewTypes passed to the pager adapter, so the page index
        // picks the item shown on that page. An out-of-range page or a non-special-transport item
        // clears crewType instead of keeping an older choice.
        if (crewTypes != null && (currentPage < crewTypes.size())) {
            CrewType item = crewTypes.get(currentPage);

            if ((item != null) && (item.isSpecialTransport())) {
                crewType = item;
            } else {
                crewType = null;
            }
        } else {
            crewType = null;
        }
    }

    private void loadCrewTypes() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getFilteredCrewTypes(false);

        if (crewTypes == null) {
            return;
        }

        pagerAdapter.setCrewTypes(crewTypes);
        // The tab indicator is linked to the pager only when there is at least one crew type. A
        // null list returns earlier and leaves the pager adapter unchanged.
        if (tabIndicator != null && crewTypes.size() > 0) {
            tabIndicator.setupWithViewPager(pager, true);
        }
        pagerAdapter.notifyDataSetChanged();
        styleTabIndicator();
    }


    @Override
    public void onContentReady() {
        currentPage = pager.getCurrentItem();
        crewType = null;
        loadCrewTypes();
    }
}

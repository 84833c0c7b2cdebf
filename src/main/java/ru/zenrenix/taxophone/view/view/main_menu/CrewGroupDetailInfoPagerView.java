/*
 * Lets the user page through crew types and pick the one on the current page, in one of two modes.
 * In USUAL mode the pages are the cached crew types that are not hidden. A pick updates
 * CrewTypeManager, the instant flag in AppPreferences and the OrderManager flags. In ORDER_EDIT
 * mode the pages depend on the crew type of the order given to setUpdatedOrder, and a pick is
 * written into that order. getCrewTypesList queries the managers again on every call.
 * onContentReady, updatePages and selectCurrentCrewType each call it and depend on it keeping the
 * same order, so that currentPage points at the same type in all three. setWorkMode and
 * setUpdatedOrder should be in place before refreshOrderState or onContentReady runs.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import app.crew.CrewTypeManager;

import app.order.OrderManager;

import app.order2.PreliminaryOrder;

import preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;

import requirements.RequirementsManager;

public class CrewGroupDetailInfoPagerView extends CrewGroupView {

    /**
     * Decides both which list getCrewTypesList builds and which handler selectCurrentCrewType
     * uses.
     */
    private WorkMode workMode = WorkMode.USUAL;
    /**
     * The order being edited in ORDER_EDIT mode. When it is null, that mode yields no pages and
     * ignores picks.
     */
    private PreliminaryOrder updatedOrder;

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        initViews();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void notifyOrderUpdateStart() {
        if (updatedOrder != null) {
            updatedOrder.startUpdate();
        }
    }

    private void notifyOrderUpdateEnd() {
        if (updatedOrder != null) {
            updatedOrder.finishUpdate();
        }
    }

    /**
     * Null or empty input is returned as it is. Any other input yields a new list without null
     * entries and without hidden types.
     */
    private List<CrewType> filterAvailableCrewTypes(List<CrewType> source) {
        if (source == null || source.isEmpty()) {
            return source;
        }

        List<CrewType> result = new ArrayList<>();

        for (CrewType type : source) {
            if (type != null && !type.isHidden()) {
                result.add(type);
            }
        }

        return result;
    }

    /**
     * Runs only when a current type exists and differs from the new one. Requirements are reset
     * before they are switched from the old type to the new one.
     */
    private void applyCrewTypeChange(CrewType newType) {
        final CrewTypeManager manager = CrewTypeManager.getInstance();
        CrewType currentType = manager.getCurrentCrewType();

        if (currentType != null && !currentType.equals(newType)) {
            RequirementsManager.getInstance().reset();
            RequirementsManager.getInstance().switchCrewType(currentType, newType);
        }
    }

    /**
     * A null type leaves the stored preference unchanged.
     */
    private void saveCrewTypeSetting(CrewType crewType) {
        if (crewType != null) {
            boolean isInstant = crewType.isInstant();
            AppPreferences.getInstance().setInstantCrewType(isInstant);
        }
    }

    private void updatePages() {
        // A null list leaves the adapter with its previous pages.
        List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes == null) {
            return;
        }

        pagerAdapter.setCrewTypes(crewTypes);
        pagerAdapter.notifyDataSetChanged();

        // The indicator is attached only when there is at least one page.
        if (tabIndicator != null && crewTypes.size() > 0) {
            tabIndicator.setupWithViewPager(pager, true);
        }

        pagerAdapter.notifyDataSetChanged();
        styleTabIndicator();
    }

    /**
     * currentCrewType is read after applyCrewTypeChange but before selectCrewType, so it is still
     * the previously selected type when compared with the new one.
     */
    private void selectUsualCrewType(CrewType crewType) {
        saveCrewTypeSetting(crewType);
        applyCrewTypeChange(crewType);

        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        CrewType currentCrewType = crewTypeManager.getCurrentCrewType();
        if (currentCrewType != null) {
            if (currentCrewType.isInstant() && !crewType.isInstant()) {
                orderManager.setChatEnabled(true);

                // Inside this branch the current type is instant and the new one is not, so the
                // condition reduces to the new type being a pre-order.
                if (currentCrewType.isInstant() && crewType.isPreOrder() ||
                        currentCrewType.isPreOrder() && crewType.isInstant()) {
                    orderManager.setWaiting(true);
                }
            } else if ((currentCrewType.isDeferred() && !crewType.isDeferred()) ||
                    (!currentCrewType.isDeferred() && crewType.isDeferred())) {
                orderManager.setChatEnabled(true);
            } else if (currentCrewType.isAudioBroadcast()) {
                crewTypeManager.selectCrewType(crewType);
                orderManager.setChatEnabled(true);
                return;
            }
        }

        crewTypeManager.selectCrewType(crewType);
    }

    private void selectOrderEditCrewType(CrewType crewType) {
        // Instant types cannot be chosen while editing an order, so picking one does nothing.
        if (updatedOrder == null || crewType.isInstant()) {
            return;
        }

        updatedOrder.setCrewGroup(crewType.getId());
        RequirementsManager.getInstance().applyCrewType(crewType);

        // Starting and finishing an update immediately brackets the crew group and requirement
        // changes made above.
        notifyOrderUpdateStart();
        notifyOrderUpdateEnd();
    }

    private List<CrewType> getCrewTypesList() {
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        // In ORDER_EDIT mode without an order, and when no branch below matches, the result is
        // null and callers skip their work.
        if (workMode == WorkMode.USUAL) {
            List<CrewType> allCrewTypes = crewTypeManager.getCachedCrewTypes(false, true);

            return filterAvailableCrewTypes(allCrewTypes);
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            CrewType currentCrewType = updatedOrder.getCrewType();

            if (currentCrewType != null) {
                // the crew type of the order decides which types can be chosen while editing
                if (currentCrewType.isPrivate()) {
                    // Example: if the order's type is private, only the private types from the
                    // cached list become pages.
                    List<CrewType> crewTypes = crewTypeManager.getCachedCrewTypes(false, true);

                    if (crewTypes != null && !crewTypes.isEmpty()) {
                        List<CrewType> privateCrewTypeList = new ArrayList<>();

                        for (CrewType crewType : crewTypes) {
                            if (crewType != null && crewType.isPrivate()) {
                                privateCrewTypeList.add(crewType);
                            }
                        }

                        return privateCrewTypeList;
                    }

                } else if (currentCrewType.isDeferred() || currentCrewType.isAutoDispatch() ||
                        currentCrewType instanceof DefaultCrewType) {
                    // Deferred, auto-dispatch and default orders draw from the full list, keeping
                    // only deferred or auto-dispatch types that are not audio broadcasts.
                    List<CrewType> crewTypes = crewTypeManager.getAllCrewTypes();

                    if (crewTypes != null && !crewTypes.isEmpty()) {
                        List<CrewType> crewTypeList = new ArrayList<>();

                        for (CrewType crewType : crewTypes) {
                            if (crewType != null && !crewType.isAudioBroadcast() &&
                                    (crewType.isDeferred() || crewType.isAutoDispatch())) {
                                crewTypeList.add(crewType);
                            }
                        }

                        return crewTypeList;
                    }
                }
            }
        }

        return null;
    }

    public boolean handleBackPressed() {
        // Back is consumed only when a listener exists and the view has been laid out. Otherwise a
        // pending swipe timer is disposed and back is passed on by returning false.
        if (listener != null && isLaidOutCompat()) {
            listener.onCloseRequested();
            return true;
        } else if (swipeTimer != null && !swipeTimer.isDisposed()) {
            swipeTimer.dispose();
            swipeTimer = null;
        }

        return false;
    }

    /**
     * Reset comes first so that a stale index never survives a page list that has become shorter.
     */
    public void refreshOrderState() {
        resetPager();
        updatePager();
    }

    /**
     * Back to the first page, before the pages are built anew.
     */
    private void resetPager() {
        currentPage = 0;
        // Jumps without animation so the rebuild starts from page zero straight away.
        pager.setCurrentItem(0, false);
    }

    /**
     * Builds the pages for the order's state and turns to the selected crew type's.
     */
    private void updatePager() {
        onContentReady();
    }

    public void selectCurrentCrewType() {
        List<CrewType> crewTypes = getCrewTypesList();
        // Guards against an index left over from a different list, for example page 3 when only
        // two types remain.
        if (crewTypes == null || currentPage < 0 || currentPage >= crewTypes.size()) {
            return;
        }

        CrewType crewType = crewTypes.get(currentPage);
        if (crewType == null) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            selectUsualCrewType(crewType);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            selectOrderEditCrewType(crewType);
        }
    }

    public PreliminaryOrder getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    public void onContentReady() {
        // Pages are rebuilt even when no crew type is selected. Only the move to the selected page
        // is skipped.
        updatePages();

        if (crewType == null) {
            return;
        }

        List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes == null) {
            return;
        }

        // Matching is by id, not by object. If no id matches, currentPage and the pager stay where
        // they were.
        for (int i = 0, size = crewTypes.size(); i < size; i++) {
            CrewType type = crewTypes.get(i);
            if (type != null && type.getId().equals(crewType.getId())) {
                currentPage = i;
                pager.setCurrentItem(i);
                break;
            }
        }
    }

    public void setUpdatedOrder(PreliminaryOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode mode) {
        workMode = mode;
    }

    public enum WorkMode {
        USUAL, ORDER_EDIT
    }
}

/*
 * Keeps one shared crew type state for the app and answers questions about the list and the
 * selected type. The list and the current selection are held in a CrewTypeCache; most queries read
 * that state and pass it to CrewTypeQueries. loadCrewState fills the state from the cache when the
 * user is authorized and one is held, and otherwise from the loader. Either path tags the list
 * with a reason, prepares it, stores and saves it, and records its names. Sorted and filtered
 * lists are memoized in fields until clearCachedLists or a reload drops them. update() reloads
 * only after setNeedsUpdate(true).
 */
package app.crew;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import settings.AppSettings;

import app.order2.OrderDraftRepository;

import crewmodels.CrewTypeList;

import crewstate.CrewStateEvent;

import crewtypes.CrewTypeCache;
import crewtypes.CrewTypeLoader;
import crewtypes.CrewTypeQueries;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import app.zones.VtmInfo;

public class CrewTypeManager implements CrewTypesProvider {

    /**
     * The shared manager, created lazily by getInstance and dropped by clearInstance.
     */
    private static CrewTypeManager instance;
    /**
     * Static, so it is read once when each new manager builds its cache store, and it keeps its
     * value across clearInstance.
     */
    private static boolean cacheEnabled = false;

    /**
     * Both subjects belong to the cache store, so anything it emits reaches the subscribers of
     * this manager's observables.
     */
    private final Subject<CrewTypeList> stateSubject;
    public final Subject<Pair<Integer, Integer>> capacitySubject;
    /**
     * Maps crew type id to name, built up by rememberCrewTypeNames on the main thread.
     */
    private final SparseArray<String> crewTypeNames = new SparseArray<>();

    private final CrewTypeCache cacheStore = new CrewTypeCache(cacheEnabled);
    /**
     * Set by selectCrewType and cleared by resetSelectedCrewType; hasSelectedCrewType reports it.
     */
    private boolean selectionPending;
    /**
     * Gates update(), which clears it before reloading.
     */
    private boolean needsUpdate;

    /**
     * Memos for getCachedCrewTypes, one per flag pair: First is hidden without flagged, Second is
     * flagged without hidden.
     */
    private List<CrewType> cachedCrewTypesFirst;
    private List<CrewType> cachedCrewTypesSecond;
    private List<CrewType> cachedCrewTypesBoth;
    private List<CrewType> cachedCrewTypesNeither;

    /**
     * Memo for getSortedCrewTypes; it holds a list only when the sorted result was non-empty.
     */
    private List<CrewType> cachedCrewTypes;

    private CrewTypeManager() {
        this.stateSubject = cacheStore.stateSubject;
        this.capacitySubject = cacheStore.capacitySubject;
    }

    /**
     * Creates the manager under the class lock on first use, checking again inside the lock so two
     * threads racing here build only one.
     */
    public static CrewTypeManager getInstance() {
        if (instance == null) {
            synchronized (CrewTypeManager.class) {
                if (instance == null) {
                    instance = new CrewTypeManager();
                }
            }
        }
        return instance;
    }

    /**
     * The next getInstance builds a new manager with a new cache store, which reads cacheEnabled
     * at that moment.
     */
    public void clearInstance() {
        instance = null;
    }

    public boolean isFeatureAvailable() {
        return CrewTypeQueries.isFeatureOn(this.getCurrentState());
    }

    public boolean isCrewFeatureEnabled() {
        return CrewTypeQueries.isEnabledFeature(this.getCurrentState());
    }

    /**
     * Uses the filter with everyday set to false; a null or empty result both count as none
     * available.
     */
    public boolean hasAvailableCrewTypes() {
        List<CrewType> visibleTypes = getFilteredCrewTypes(false);
        return visibleTypes != null && !visibleTypes.isEmpty();
    }

    /**
     * A selected type only counts when it is visible and its display name is non-empty.
     */
    public boolean hasNamedCrewType() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null
                && currentType.isVisible()
                && !TextUtils.isEmpty(currentType.getDisplayName());
    }

    /**
     * Returns false for a null or empty list. Otherwise returns true only if every entry is null,
     * hidden or flagged. For example, [hidden A, flagged B] gives true, and adding an unhidden,
     * unflagged C gives false.
     */
    public boolean areAllCrewTypesUnavailable() {
        List<CrewType> sortedTypes = getSortedCrewTypes();
        if (sortedTypes == null || sortedTypes.isEmpty()) {
            return false;
        }
        for (CrewType type : sortedTypes) {
            if (type != null && !type.isHidden() && !type.isFlagged()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasOptionEnabled() {
        return CrewTypeQueries.hasOption(this.getCurrentState());
    }

    public boolean setOptionEnabled(boolean enabled) {
        return CrewTypeQueries.applyOption(this.getCurrentState(), enabled);
    }

    public boolean isCrewStateAllowed() {
        return CrewTypeQueries.isStateAllowed(this.getCachedState());
    }

    public boolean isBusCrew() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null
                && currentType.getGroupProperties() == CrewType.CrewGroupProperties.BUSES;
    }

    public boolean isPartnerCrew() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null
                && (currentType.getGroupProperties() == CrewType.CrewGroupProperties.PARTNER
                || currentType.getGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER);
    }

    public boolean isDeliveryCrew() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null
                && currentType.getGroupProperties() == CrewType.CrewGroupProperties.DELIVERY;
    }

    public boolean isNormalOrDeliveryCrew() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null
                && (currentType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                || currentType.getGroupProperties() == CrewType.CrewGroupProperties.DELIVERY);
    }

    public boolean isSuperGroupCrew() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null
                && currentType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
    }

    /**
     * True when no list is held or its version differs from the crew groups timestamp, e.g.
     * version 5 against timestamp 7.
     */
    public static boolean isCacheOutdated(CrewTypeList json, VtmInfo settings) {
        return json == null || json.getVersion() != settings.getCrewGroupsTimestamp();
    }

    /**
     * Collects ids of flagged types from the list filtered with everyday false. Returns an empty
     * list, not null, when there is nothing.
     */
    public List<Integer> getFlaggedCrewTypeIds() {
        List<Integer> ids = new ArrayList<>();
        List<CrewType> types = getFilteredCrewTypes(false);
        if (types != null) {
            for (CrewType type : types) {
                if (type != null && type.isFlagged()) {
                    ids.add(type.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Collects the ids of the unflagged types in the current state. It is the complement of
     * getFlaggedCrewTypeIds, but it reads the unfiltered state instead of the filtered list.
     */
    public List<Integer> getCrewTypeIds() {
        List<Integer> ids = new ArrayList<>();
        CrewTypeList json = getInstance().getCurrentState();
        if (json == null) {
            return ids;
        }
        List<CrewType> types = json.getCrewTypes();
        if (types != null && !types.isEmpty()) {
            for (CrewType type : types) {
                if (type != null && !type.isFlagged()) {
                    ids.add(type.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Returns the held list at once when possible; otherwise the returned observable loads from
     * the network only when subscribed.
     */
    public Observable<CrewTypeList> loadCrewState() {
        ErrorReporter.getInstance().log(CrewTypeManager.class, "LOADING", "I started");
        // The cache is consulted only for an authorized user; otherwise the network path runs even
        // if a list is held.
        if (AppSettings.getInstance().isAuthorized()) {
            CrewTypeList cachedState = cacheStore.getState();
            if (cachedState != null) {
                // The cached path runs the same steps as applyNetworkState, differing only in the
                // CACHE_CHECKED reason.
                cachedState.setReason(CrewStateEvent.Reason.CACHE_CHECKED);
                CrewTypeQueries.prepareState(cachedState);
                CrewTypeCache.store(cachedState);
                cacheStore.save(cachedState);
                rememberCrewTypeNames(cachedState);
                return Observable.just(cachedState);
            }
        }
        // fromSupplier defers the load to subscription time. In RxJava 3, a null result from the
        // supplier is signalled as a NullPointerException error.
        return Observable.fromSupplier(CrewTypeLoader::load)
                .map(json -> applyNetworkState(json));
    }

    /**
     * Order matters: the reason is set and the list prepared before it is stored and saved, so
     * saved state carries both.
     */
    private CrewTypeList applyNetworkState(CrewTypeList json) throws Exception {
        json.setReason(CrewStateEvent.Reason.NETWORK_VALID);
        CrewTypeQueries.prepareState(json);
        CrewTypeCache.store(json);
        cacheStore.save(json);
        rememberCrewTypeNames(json);
        return json;
    }

    public CrewType getCrewTypeById(int crewTypeId) {
        CrewTypeList json = cacheStore.getState();
        return CrewTypeQueries.findById(json, crewTypeId);
    }

    public Subject<CrewTypeList> getStateObservable() {
        return stateSubject;
    }

    public Subject<Pair<Integer, Integer>> getCapacityObservable() {
        return capacitySubject;
    }

    public void resetState() {
        cacheStore.reset();
    }

    public void clearPersistedState() {
        CrewTypeQueries.clearPersisted();
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        cacheStore.setEnabled(enabled);
    }

    /**
     * Sets the reason on the held list, if any, and then saves it back. When no list is held, null
     * is passed to save.
     */
    public void updateValidationState(CrewStateEvent.Reason reason) {
        CrewTypeList lastCrewTypeList = getCachedState();
        if (lastCrewTypeList != null) {
            lastCrewTypeList.setReason(reason);
        }
        cacheStore.save(lastCrewTypeList);
    }

    /**
     * Records names from the raw held list before ensureState produces the returned value.
     */
    public CrewTypeList getCurrentState() {
        CrewTypeList json = cacheStore.getState();
        rememberCrewTypeNames(json);
        return CrewTypeQueries.ensureState(json);
    }

    /**
     * Returns null when the filter yields no list, so callers must check for null as well as
     * empty.
     */
    public List<CrewType> getFilteredCrewTypes(boolean everyday) {
        CrewTypeList json = cacheStore.getState();
        json = CrewTypeQueries.filterState(json, everyday);
        if (json == null) {
            return null;
        }
        return json.getCrewTypes();
    }

    public List<CrewType> getAllCrewTypes() {
        return CrewTypeQueries.allCrewTypes();
    }

    public SparseArray<String> getCrewTypeNames() {
        return crewTypeNames;
    }

    public CrewTypeList getCachedState() {
        return cacheStore.getState();
    }

    public CrewType getCurrentCrewType() {
        return cacheStore.getCurrentType();
    }

    public boolean isSelectionPending() {
        return selectionPending;
    }

    public void setSelectionPending(boolean pending) {
        selectionPending = pending;
    }

    /**
     * The pending flag is set before the cache selects the type. The order draft is updated only
     * when a draft exists and the type is non-null and unflagged.
     */
    public void selectCrewType(CrewType type) {
        selectionPending = true;
        cacheStore.selectType(type);
        OrderDraftRepository draft = OrderDraftRepository.getInstance();
        if (draft != null && type != null && !type.isFlagged()) {
            draft.updateCrewType(type);
        }
    }

    /**
     * An unknown id selects nothing; the current state is applied to the cache again instead.
     */
    public void selectCrewTypeById(int crewTypeId) {
        CrewType ct = getCrewTypeById(crewTypeId);
        if (ct != null) {
            selectCrewType(ct);
        } else {
            cacheStore.applyState(getCurrentState(), false);
        }
    }

    public void resetCrewTypes() {
        CrewTypeQueries.resetTypes();
    }

    public void releaseResources() {
        cacheStore.release();
    }

    public void refreshCrewTypes() {
        cacheStore.applyState(this.getCurrentState(), true);
    }

    /**
     * Drops the sorted-list memo and the memo for the no-hidden, no-flagged pair.
     */
    public void clearCachedLists() {
        cachedCrewTypes = null;
        cachedCrewTypesNeither = null;
    }

    /**
     * Returns 0 when no type is selected.
     */
    public int getCurrentCrewTypeId() {
        return cacheStore.getCurrentType() != null ? cacheStore.getCurrentType().getId() : 0;
    }

    /**
     * Returns the default type only for a non-null crew client and null for anyone else.
     */
    public CrewType getCrewTypeForClient(ClientInfo client) {
        if (client != null && client.isCrewClient()) {
            return CrewTypeQueries.defaultCrewType();
        }
        return null;
    }

    /**
     * Returns the memo when one is held. Otherwise it fetches the list, sorts it in place with the
     * shared comparator and memoizes it. A null or empty result is returned as is and fetched
     * again on the next call.
     */
    public List<CrewType> getSortedCrewTypes() {
        if (cachedCrewTypes != null) {
            return cachedCrewTypes;
        }

        List<CrewType> types = CrewTypeQueries.sortedList(getCurrentState());
        if (types != null && !types.isEmpty()) {
            Collections.sort(types, CrewTypeQueries.sortComparator());
            cachedCrewTypes = types;
        }
        return types;
    }

    public CrewType getMatchingCrewType(CrewType target) {
        return CrewTypeQueries.findMatching(getSortedCrewTypes(), target);
    }

    public List<CrewType> getRelatedCrewTypes(CrewType crewType) {
        return CrewTypeQueries.findRelated(getCurrentState(), crewType);
    }

    /**
     * Checks the memo that matches the flag pair first. When none is held, filters the current
     * state and sorts a non-empty result in place before returning it.
     */
    public List<CrewType> getCachedCrewTypes(boolean includeHidden, boolean includeFlagged) {
        if (includeHidden && includeFlagged) {
            if (cachedCrewTypesBoth != null) {
                return cachedCrewTypesBoth;
            }
        }

        if (includeHidden && !includeFlagged) {
            if (cachedCrewTypesFirst != null) {
                return cachedCrewTypesFirst;
            }
        }

        if (!includeHidden && includeFlagged) {
            if (cachedCrewTypesSecond != null) {
                return cachedCrewTypesSecond;
            }
        }

        if (!includeHidden && !includeFlagged) {
            if (cachedCrewTypesNeither != null) {
                return cachedCrewTypesNeither;
            }
        }

        // Reached only when no memo matched; the result may be null or empty, and is returned
        // unsorted in that case.
        List<CrewType> filteredCts = CrewTypeQueries.filterBoth(
                getCurrentState(), includeHidden, includeFlagged);

        if (filteredCts != null && !filteredCts.isEmpty()) {
            Collections.sort(filteredCts, CrewTypeQueries.sortComparator());

            if (includeHidden && includeFlagged) {
                if (cachedCrewTypesBoth != null) {
                    cachedCrewTypesBoth = filteredCts;
                }
            } else if (includeHidden) {
                if (cachedCrewTypesFirst != null) {
                    cachedCrewTypesFirst = filteredCts;
                }
            } else if (includeFlagged) {
                if (cachedCrewTypesSecond != null) {
                    cachedCrewTypesSecond = filteredCts;
                }
            } else {
                if (cachedCrewTypesNeither != null) {
                    cachedCrewTypesNeither = filteredCts;
                }
            }
        }

        return filteredCts;
    }

    /**
     * Reports the pending flag, so it turns true on any selectCrewType call.
     */
    @Override
    public boolean hasSelectedCrewType() {
        return selectionPending;
    }

    /**
     * Clears the flag before the cache store resets its state.
     */
    @Override
    public void resetSelectedCrewType() {
        selectionPending = false;
        resetState();
    }

    public CrewType getDefaultCrewType() {
        return CrewTypeQueries.defaultCrewType();
    }

    /**
     * The top-level entries, in sort order: super groups and the types outside any group.
     */
    public List<CrewType> getSuperGroupList() {
        List<CrewType> result = new ArrayList<>();
        List<CrewType> sortedTypes = getSortedCrewTypes();
        if (sortedTypes != null) {
            for (CrewType type : sortedTypes) {
                if (!type.hasParentGroup()) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    /**
     * The selector is offered when some type can be ordered and, unless orders are placed on the
     * map, a type is selected.
     */
    public boolean isCrewSelectorAvailable(boolean orderMapEnabled) {
        return hasAvailableCrewTypes() && (orderMapEnabled || getCurrentCrewType() != null);
    }

    /**
     * False when no type is selected; otherwise the type's answer for the given feature key.
     */
    private boolean currentHas(String feature) {
        CrewType currentType = getCurrentCrewType();
        return currentType != null && currentType.hasFeature(feature);
    }

    public boolean isRoutelessTypeSelected() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null && currentType.hasNoRoute();
    }

    public boolean isSpecialTypeSelected() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null && currentType.isSpecialTransport();
    }

    public boolean isSingleAddressOnly() {
        CrewType currentType = getCurrentCrewType();
        return currentType != null && currentType.isWithoutDestination();
    }

    public boolean isWithoutStops() {
        return currentHas("without_stops");
    }

    public boolean isAddressInputDisabled() {
        return currentHas("no_address_input");
    }

    public boolean isLocationHidden() {
        return currentHas("hide_location");
    }

    public boolean isRouteHidden() {
        return currentHas("hide_route");
    }

    public boolean isRoutePreviewHidden() {
        return currentHas("hide_route_preview");
    }

    public boolean isRouteTrackHidden() {
        return currentHas("hide_route_track");
    }

    public boolean isDetailsHidden() {
        return currentHas("hide_details");
    }

    public boolean isGroupsHidden() {
        return currentHas("hide_groups");
    }

    public boolean isPagerAlwaysShown() {
        return currentHas("pager_always_shown");
    }

    public boolean isCrewTypesOnlyMode() {
        return currentHas("crew_types_only");
    }

    /** True after a new selection until the map has animated its markers and turned it off. */
    public boolean shouldAnimateMarkers() {
        return cacheStore.shouldAnimateMarkers();
    }

    /**
     * The map passes false once its markers have animated.
     */
    public void setShouldAnimateMarkers(boolean animate) {
        cacheStore.setAnimateMarkers(animate);
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * When marked for an update, drops the held list and selection and loads the list again from
     * the server in the background; otherwise does nothing.
     */
    public void update() {
        if (!needsUpdate) {
            return;
        }
        // The flag is cleared before reloading, so a second call made while the load runs returns
        // at once.
        needsUpdate = false;
        releaseResources();
        clearCachedLists();
        // The load runs on an IO thread. The result needs no handling because loadCrewState
        // already saves it into the cache store, and errors go to the error reporter.
        loadCrewState().subscribeOn(Schedulers.io())
                .subscribe(state -> { }, ErrorReporter.getInstance()::reportError);
    }

    /**
     * A null list or a null type list records nothing.
     */
    private void rememberCrewTypeNames(CrewTypeList json) {
        if (json == null) {
            return;
        }
        // Calls off the main thread post the same list to the main looper, so the SparseArray,
        // which is not thread-safe, is written only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> rememberCrewTypeNames(json));
            return;
        }
        List<CrewType> crewTypes = json.getCrewTypes();
        if (crewTypes == null) {
            return;
        }
        // A later type with the same id overwrites the earlier name; this method never removes
        // entries.
        for (CrewType type : crewTypes) {
            crewTypeNames.put(type.getId(), type.getName());
        }
    }

    /**
     * The crew type state's changes as an RxJava 2 stream, for the screens that observe on
     * RxAndroid's main thread.
     */
    public io.reactivex.Observable<CrewTypeList> getStateChanges() {
        // Each subscriber gets its own subscription to the RxJava 3 subject, and its items and
        // errors are forwarded to the RxJava 2 emitter.
        return io.reactivex.Observable.create(emitter -> {
            io.reactivex.rxjava3.disposables.Disposable subscription = stateSubject.subscribe(emitter::onNext, emitter::onError);
            // Disposing the RxJava 2 subscription disposes the subject subscription, so no items
            // arrive after disposal.
            emitter.setCancellable(subscription::dispose);
        });
    }
}

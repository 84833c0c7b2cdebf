/*
 * All three factories return fresh parameters with no views set. Only forNewOrder sets expandable,
 * and none of them reads the displaying type.
 */
package dragparams;

import menustate.MenuDisplayingType;

/**
 * Makes the drag parameters for a touch.
 */
public final class DragParamsFactory {
    private DragParamsFactory() {
    }

    public static DragParams create() {
        return new DragParams();
    }

    public static DragParams forNewOrder(MenuDisplayingType displayingType) {
        DragParams params = new DragParams();
        // This is the only difference from forActiveOrder.
        params.expandable = true;
        return params;
    }

    public static DragParams forActiveOrder(MenuDisplayingType displayingType) {
        return new DragParams();
    }
}

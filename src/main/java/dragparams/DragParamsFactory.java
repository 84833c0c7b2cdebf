package dragparams;

/**
 * Makes the drag parameters for a touch.
 */
public final class DragParamsFactory {
    private DragParamsFactory() {
    }

    public static DragParams create() {
        return new DragParams();
    }
}

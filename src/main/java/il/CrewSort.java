package il;

/**
 * The order of the free crews offered on the order screen: nearest, best rated or favourites first.
 */
public enum CrewSort {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}

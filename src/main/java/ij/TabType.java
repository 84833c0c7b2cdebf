package ij;

/**
 * The tab the list of current orders opens on.
 */
public enum TabType {
    ORDERS,
    BUNDLES
}

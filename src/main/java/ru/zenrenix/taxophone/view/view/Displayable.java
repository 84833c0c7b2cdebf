package ru.zenrenix.taxophone.view.view;

/**
 * A panel the order screen slides in and out.
 */
public interface Displayable {

    enum DisplayState {
        VISIBLE,
        HIDDEN
    }
}

package ru.zenrenix.taxophone.view.activities;

/**
 * A screen of the main menu's line: the activities that show counters over its items build on it.
 */
public abstract class BaseMainMenuView extends BaseActivity {
}

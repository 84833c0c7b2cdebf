/*
 * Callback contract for four menu actions, each a no-argument notification.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

public interface MenuActionListener
{
    void onSelect();

    void onReset();

    void onClose();

    void onRefresh2();
}

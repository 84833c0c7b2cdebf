package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * The action rows of the account list, which the list shows as accounts with reserved ids.
 */
public class ClientInfoFactory {
    public static final int ADD_ITEM_ID = -100;
    public static final int FAMILY_ITEM_ID = -200;

    /** The row that adds a family account. */
    public static ClientInfo createAddItem() {
        ClientInfo item = new ClientInfo();
        item.id = ADD_ITEM_ID;
        return item;
    }

    /** The row that opens the family account's settings. */
    public static ClientInfo createFamilyItem() {
        ClientInfo item = new ClientInfo();
        item.id = FAMILY_ITEM_ID;
        return item;
    }
}

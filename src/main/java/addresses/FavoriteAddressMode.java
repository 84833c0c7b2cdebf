/*
 * Four screen modes: the addresses list, manual search, search on the map, and editing one
 * address.
 */
package addresses;

public enum FavoriteAddressMode {
  ADDRESSES_LIST,
  SEARCH_MANUAL,
  SEARCH_ON_MAP,
  EDIT_ADDRESS
}

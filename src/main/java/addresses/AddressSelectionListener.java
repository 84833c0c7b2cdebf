/*
 * Callback through which a chosen address, still in its pre-creation form, is handed back.
 */
package addresses;

import app.address3.AddressBeforeCreating;

public interface AddressSelectionListener {
  void onAddressSelected(AddressBeforeCreating address);
}

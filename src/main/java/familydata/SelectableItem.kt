package familydata

/** A way a family member may pay, by its id: "cash_less", "bonus" or a bank card's id. */
data class SelectableItem(val id: String)

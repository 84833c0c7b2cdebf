package familydata

/**
 * A family member as the invite or edit form holds them: the name, the phone without the country
 * code, and the member's id on the server (0 for a new one).
 */
data class FamilyMember(val name: String?, val phone: String?, val id: Int)

package app.family

/**
 * The family screen's patterns: a payment card's id (letters, digits and dashes with at least one
 * digit, so the "cash_less", "bonus" and "add_card" items never match) and what a typed phone
 * loses before it is sent.
 */
object Patterns {
    val CARD_ID = Regex("[A-Za-z0-9-]*\\d[A-Za-z0-9-]*")
    val PHONE_DIGITS = Regex("[^\\d+]")
}

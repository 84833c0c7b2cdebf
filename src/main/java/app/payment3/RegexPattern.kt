package app.payment3

/**
 * The top-up form's patterns: a lone separator typed first (AMOUNT), leading zeros before the
 * digits (DECIMAL, group 1 is what is kept), a whole number ending in a separator (DECIMAL_PART),
 * the fraction digits of a currency format such as "%.2f" (NUMBER, group 1) and a bound card's id
 * (SEPARATOR: letters, digits and dashes with at least one digit, so "google_pay" and "add_card"
 * never match).
 */
enum class RegexPattern(private val pattern: String) {
    AMOUNT("^[.,]$"),
    DECIMAL("^0+(\\d.*)$"),
    DECIMAL_PART("^(\\d+)[.,]$"),
    NUMBER("\\.(\\d+)"),
    SEPARATOR("^[A-Za-z0-9-]*\\d[A-Za-z0-9-]*$");

    fun getPattern(): Regex = Regex(pattern)
}

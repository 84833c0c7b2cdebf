// Stands in for the shrunk name of Kotlin's Regex.containsMatchIn, as the top-up presenter calls it.
package app.payment3

internal fun Regex.d(input: CharSequence): Boolean = containsMatchIn(input)

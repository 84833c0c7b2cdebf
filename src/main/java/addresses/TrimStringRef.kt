/*
 * Stateless function that strips leading and trailing whitespace from a string.
 */
package addresses

object TrimStringRef : (String) -> String {

    override fun invoke(p1: String) = p1.trim()
}

/*
 * Maps any Throwable to a new, empty SavedAddress list.
 */
package addresses

import yf.SavedAddress

object EmptyListOnError : (Throwable) -> ArrayList<SavedAddress> {

    override fun invoke(it: Throwable) = ArrayList<SavedAddress>()
}

/*
 * Stores up to ten integer settings by id in an array, with a bit mask recording which ids have
 * been set. The typed getters read fixed slots and fall back to their own defaults when a slot is
 * unset. merge copies every set id of another instance over this one.
 */
package http2

class Settings {
    private var set: Int = 0
    private val values: IntArray = IntArray(10)

    fun get(id: Int): Int {
        // Does not check the mask: an id that was never set reads 0.
        return values[id]
    }

    fun isSet(id: Int): Boolean {
        val bit = 1 shl id
        return set.and(bit) != 0
    }

    operator fun set(id: Int, value: Int): Settings {
        // An id outside 0..9 is ignored without error; this is returned either way, so calls can
        // be chained.
        if (id >= 0 && id < values.size) {
            val bit = 1 shl id
            set = set or bit
            values[id] = value
        }
        return this
    }

    fun merge(other: Settings) {
        // Ids set in both instances take the other instance's value; ids set only here stay as
        // they are.
        for (i in 0 until COUNT) {
            if (!other.isSet(i)) continue
            set(i, other.get(i))
        }
    }

    fun getHeaderTableSize(): Int {
        return if (set.and(1 shl 1) != 0) values[1] else -1
    }

    fun getInitialWindowSize(): Int {
        return if (set.and(1 shl 7) != 0) values[7] else 65535
    }

    fun getMaxConcurrentStreams(): Int {
        return if (set.and(1 shl 4) != 0) values[4] else Int.MAX_VALUE
    }

    fun getMaxFrameSize(defaultValue: Int): Int {
        return if (set.and(1 shl 5) != 0) values[5] else defaultValue
    }

    fun size(): Int {
        return Integer.bitCount(set)
    }

    companion object {
        private const val COUNT = 10
    }
}

package nl.daldevio.android.shared.util

/**
 * A thread-safe sequencer that generates incremental sequence numbers.
 *
 * @param lastSequence The initial sequence number. Default is 0.
 */
class Sequencer(private var lastSequence: Int = 0) {
    /**
     * Generates the next sequence number.
     *
     * @return The next sequence number.
     */
    fun next(): Int {
        synchronized(this) {
            // Wraps to 0 after Int.MAX_VALUE instead of overflowing to a negative number; the lock
            // makes increment and read one step.
            lastSequence = when(lastSequence) {
                Int.MAX_VALUE -> 0
                else ->  lastSequence + 1
            }
            // Returned inside the lock so two callers never get the same value.
            return lastSequence
        }
    }
}

/*
 * Two tunnel states, built from a Boolean with of.
 */
package backend

enum class TunnelState {
    UP, DOWN;

    companion object {
        fun of(up: Boolean): TunnelState = if (up) UP else DOWN
    }
}

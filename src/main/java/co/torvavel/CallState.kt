package co.torvavel

/**
 * The native engine reports a state as its index in this order.
 */
enum class CallState { initialized, joining, joined, leaving, left }

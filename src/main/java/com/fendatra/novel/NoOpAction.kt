package com.fendatra.novel

/**
 * Shared placeholder for callbacks that must be supplied but should have no effect.
 */
object NoOpAction : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {
    }
}

/*
 * Wraps a suspending callback so callers invoke it as a function; each invoke runs the callback.
 */
package com.elvalio.device_intelligence_android

class InvokeOnceLambda(private val callback: suspend () -> Unit) {
    suspend operator fun invoke() {
        callback()
    }
}

/*
 * Sealed root of the SDK's errors, so every subclass must share its package and module.
 */
package com.elvalio.device_intelligence_android

sealed class ElvalioException(message : String) : Exception(message)

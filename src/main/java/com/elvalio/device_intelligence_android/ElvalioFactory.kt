package com.elvalio.device_intelligence_android

import com.elvalio.device_intelligence_android.interfaces.Elvalio

import kotlin.jvm.JvmStatic

/**
 * Every caller gets the same ElvalioImpl, created once per process.
 */
class ElvalioFactory {
    companion object {
        private val elvalio = ElvalioImpl()
        @JvmStatic
        fun getInstance() : Elvalio {
            return elvalio
        }
    }
}

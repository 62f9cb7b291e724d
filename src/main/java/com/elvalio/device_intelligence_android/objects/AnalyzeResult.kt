/*
 * Holds the outcome of one analysis: either an activity id with a blocked flag, or an exception
 * with an empty id and false flag. When no exception is stored, getException returns a new
 * UnknownError rather than null.
 */
package com.elvalio.device_intelligence_android.objects

import com.elvalio.device_intelligence_android.ElvalioException
import com.elvalio.device_intelligence_android.UnknownError

class AnalyzeResult private constructor(
  val activityId: String,
  val isBlocked: Boolean,
  private val e: ElvalioException?
)
{
    constructor(activityId: String, isBlocked: Boolean) : this(activityId, isBlocked, null)
    constructor(e: ElvalioException) : this("", false, e)

    val hasException: Boolean
        get() = e != null
    fun getException(): ElvalioException = e ?: UnknownError(Exception("No Exception."))
}

/*
 * Route strings; sessionDetail fills SESSION_DETAIL's {id} slot, so id "abc" yields "session/abc".
 */
package com.selvotro.ui

/** Navigation routes. */
object Routes {
    const val CAPTURE = "capture"
    const val SESSIONS = "sessions"
    const val SESSION_DETAIL = "session/{id}"
    fun sessionDetail(id: String) = "session/$id"
}

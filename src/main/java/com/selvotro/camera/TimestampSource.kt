/*
 * Lists the two timestamp source values, REALTIME and UNKNOWN.
 */
package com.selvotro.camera

enum class TimestampSource { REALTIME, UNKNOWN }

package com.selvotro.io

/**
 * Free-space guard. Below 500 MiB recording must stop; below 2 GiB a warning
 * is raised.
 */
object StorageGuard {
    /**
     * The L suffix keeps the product in Long; 2 * 1024^3 = 2,147,483,648 would overflow Int.
     */
    const val WARN_BYTES: Long = 2L * 1024 * 1024 * 1024
    const val STOP_BYTES: Long = 500L * 1024 * 1024

    /**
     * STOP is tested first because STOP_BYTES < WARN_BYTES. Exactly 500 MiB gives WARN, exactly 2
     * GiB gives OK, and a negative value gives STOP.
     */
    fun evaluate(freeBytes: Long): StorageState = when {
        freeBytes < STOP_BYTES -> StorageState.STOP
        freeBytes < WARN_BYTES -> StorageState.WARN
        else -> StorageState.OK
    }
}

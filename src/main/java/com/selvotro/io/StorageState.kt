/*
 * Three free-space levels, from least to most severe, returned by StorageGuard.evaluate.
 */
package com.selvotro.io

enum class StorageState { OK, WARN, STOP }

/*
 * Log severities ordered from VERBOSE to ERROR, so ordinal grows with severity.
 */
package com.pridato.home.util

enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}

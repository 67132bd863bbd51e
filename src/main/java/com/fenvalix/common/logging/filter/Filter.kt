/*
 * Defines a yes-or-no test over one log entry's fields.
 */
package com.fenvalix.common.logging.filter

interface Filter {
    fun accepts(timestamp: Long, level: Int, tag: String, message: String, throwable: Throwable?): Boolean
}

/*
 * Function wrapper that reports a Throwable through the reporter's logHandledException.
 */
package addresses

import logging.ErrorReporter

class LogExceptionRefSecond(private val reporter: ErrorReporter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) = reporter.logHandledException(p1)
}

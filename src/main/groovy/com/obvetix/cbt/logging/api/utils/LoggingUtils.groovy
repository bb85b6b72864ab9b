/*
 * Records error entries through SLF4J at error level.
 */
package com.obvetix.cbt.logging.api.utils

import com.obvetix.cbt.logging.api.domain.ErrorLog

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Each placeholder is filled in order, so the class and message share the first line and the stack
 * trace follows below.
 */
class LoggingUtils {

    private static final Logger logger = LoggerFactory.getLogger(LoggingUtils.class)

    static void log(ErrorLog errorLog) {
        logger.error('{}: {}\n{}', errorLog.exceptionClass, errorLog.message, errorLog.stackTrace)
    }
}

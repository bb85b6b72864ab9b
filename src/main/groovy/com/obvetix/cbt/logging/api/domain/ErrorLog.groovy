/*
 * One error entry: the exception's class, its message and its stack trace as text.
 */
package com.obvetix.cbt.logging.api.domain

class ErrorLog {

    String exceptionClass
    String message
    String stackTrace

    static ErrorLog of(Throwable t) {
        new ErrorLog(exceptionClass: t.class.name, message: t.message, stackTrace: t.stackTrace.join('\n'))
    }
}

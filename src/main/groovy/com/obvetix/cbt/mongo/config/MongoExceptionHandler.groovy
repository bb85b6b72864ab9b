/*
 * Catches any MongoGridFSException that reaches a REST controller, logs it as an error entry, and
 * answers with an error-coded ResponseMessage that carries the exception text.
 */
package com.obvetix.cbt.mongo.config

import com.obvetix.cbt.general.ResponseMessage
import com.obvetix.cbt.logging.api.domain.ErrorLog
import com.obvetix.cbt.logging.api.utils.LoggingUtils
import com.mongodb.MongoGridFSException
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

@RestControllerAdvice
class MongoExceptionHandler {

    @ExceptionHandler(MongoGridFSException.class)
    ResponseMessage handleMongoGridFSException(MongoGridFSException ex) {
        // The log entry is written before the response is built, so the failure is recorded even
        // though the client gets an ordinary body.
        LoggingUtils.log(ErrorLog.of(ex))
        ResponseMessage.byCodeMsgData(ResponseMessage.ERROR_CODE, "文件读取异常", ex.getMessage())
    }
}

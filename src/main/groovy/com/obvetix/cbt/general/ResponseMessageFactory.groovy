/*
 * Builds the usual success and error ResponseMessages, so callers pass only the data or the failure.
 */
package com.obvetix.cbt.general

class ResponseMessageFactory {

    static ResponseMessage success(Object data) {
        ResponseMessage.byCodeMsgData(ResponseMessage.SUCCESS_CODE, 'success', data)
    }

    /**
     * The message is the one the caller chose; the data names the failure, or is null without one.
     */
    static ResponseMessage error(String msg, Throwable e) {
        ResponseMessage.byCodeMsgData(ResponseMessage.ERROR_CODE, msg, e?.toString())
    }
}

/*
 * The body of every HTTP answer: a code, a message and the data, written out as JSON by Spring.
 */
package com.obvetix.cbt.general

class ResponseMessage {

    static final int SUCCESS_CODE = 200
    static final int ERROR_CODE = 500

    int code
    String msg
    Object data

    static ResponseMessage byCodeMsgData(int code, String msg, Object data) {
        new ResponseMessage(code: code, msg: msg, data: data)
    }
}

/*
 * Gives the current user's session object, kept in the HttpSession of the current request. Its db
 * names the MongoDB database that the user works in; a new session starts in the configured one.
 */
package com.obvetix.cbt.web.util

import javax.servlet.http.HttpSession

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestContextHolder

@Component
class TtxSessionUtils {

    private static String defaultDb

    @Value('${mongo.database:}')
    void setDefaultDb(String db) {
        defaultDb = db
    }

    static Map getSession() {
        HttpSession httpSession = RequestContextHolder.currentRequestAttributes().request.session
        Map session = httpSession.getAttribute('session')
        if (session == null) {
            session = [db: defaultDb]
            httpSession.setAttribute('session', session)
        }
        return session
    }
}

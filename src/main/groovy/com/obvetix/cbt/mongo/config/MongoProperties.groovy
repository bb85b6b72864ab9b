/*
 * The Mongo settings under `mongo` in application.yml: the connection URI, the default database and
 * the number of days that stored data is kept.
 */
package com.obvetix.cbt.mongo.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties('mongo')
class MongoProperties {

    String uri
    String database
    int ttlDays
}

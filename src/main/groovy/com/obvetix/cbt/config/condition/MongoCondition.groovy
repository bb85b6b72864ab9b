/*
 * Matches when the Mongo connection URI is set, so the Mongo beans exist only with a database to use.
 */
package com.obvetix.cbt.config.condition

import org.springframework.context.annotation.Condition
import org.springframework.context.annotation.ConditionContext
import org.springframework.core.type.AnnotatedTypeMetadata

class MongoCondition implements Condition {

    @Override
    boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        context.environment.getProperty('mongo.uri') as boolean
    }
}

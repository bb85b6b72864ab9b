/*
 * Holds the Mongo settings and the one MongoClient of the class that uses it. initMongo opens the
 * client from the configured URI; databases are then reached by name, and getDatabaseName gives
 * the configured default, which a class may override.
 */
package com.obvetix.cbt.mongo.service.traits

import com.obvetix.cbt.mongo.config.MongoProperties
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoDatabase

import org.springframework.beans.factory.annotation.Autowired

trait MongoInitializer {

    MongoProperties mongoProperties
    MongoClient mongoClient

    @Autowired
    void setMongoProperties(MongoProperties mongoProperties) {
        this.mongoProperties = mongoProperties
    }

    void initMongo() {
        mongoClient = MongoClients.create(mongoProperties.uri)
    }

    String getDatabaseName() {
        mongoProperties.database
    }

    MongoDatabase getDatabase(String db) {
        mongoClient.getDatabase(db)
    }
}

/*
 * Starts the module as a Spring Boot web application. Boot's own Mongo client is left out, because
 * the services open theirs from mongoProperties in initMongo.
 */
package com.obvetix.cbt

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration

@SpringBootApplication(exclude = MongoAutoConfiguration)
class Application {

    static void main(String[] args) {
        SpringApplication.run(Application, args)
    }
}

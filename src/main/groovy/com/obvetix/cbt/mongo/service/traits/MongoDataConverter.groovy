/*
 * Turns request maps into BSON Documents and stored Documents back into plain maps, with the
 * ObjectId _id written as its hex string.
 */
package com.obvetix.cbt.mongo.service.traits

import org.bson.Document
import org.bson.types.ObjectId

trait MongoDataConverter {

    Document toDocument(Map map) {
        map instanceof Document ? map : new Document(map ?: [:])
    }

    Map toMap(Document document) {
        Map map = new LinkedHashMap(document)
        if (map._id instanceof ObjectId) {
            map._id = map._id.toString()
        }
        return map
    }
}

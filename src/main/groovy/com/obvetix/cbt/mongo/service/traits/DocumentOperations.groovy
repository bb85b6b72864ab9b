/*
 * Document operations on a named database and collection. Map filters, sorts and updates are
 * turned into Documents first, so a Document serves wherever a Map is taken.
 */
package com.obvetix.cbt.mongo.service.traits

import com.obvetix.cbt.mongo.query.MongoQueryCriteria
import com.mongodb.client.FindIterable
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.Accumulators
import com.mongodb.client.model.Aggregates
import com.mongodb.client.model.Filters
import com.mongodb.client.result.DeleteResult
import com.mongodb.client.result.UpdateResult

import org.bson.Document
import org.bson.types.ObjectId

trait DocumentOperations implements MongoInitializer, MongoDataConverter {

    MongoCollection<Document> getCollection(String db, String collectionName) {
        getDatabase(db).getCollection(collectionName)
    }

    void removeCollection(String db, String collectionName) {
        getCollection(db, collectionName).drop()
    }

    ObjectId insert(String db, String collectionName, Map map) {
        getCollection(db, collectionName).insertOne(toDocument(map)).insertedId.asObjectId().value
    }

    void insertMany(String db, String collectionName, List<Document> documents) {
        getCollection(db, collectionName).insertMany(documents)
    }

    void insertManyMaps(String db, String collectionName, List<Map> maps) {
        insertMany(db, collectionName, maps.collect { toDocument(it) })
    }

    UpdateResult update(String db, String collectionName, String id, Map map) {
        update(db, collectionName, new ObjectId(id), map)
    }

    /**
     * Sets the given fields on the document with this id and leaves its other fields alone.
     */
    UpdateResult update(String db, String collectionName, ObjectId id, Map map) {
        getCollection(db, collectionName).updateOne(Filters.eq('_id', id), new Document('$set', map))
    }

    UpdateResult update(String db, String collectionName, Map filter, Map update) {
        getCollection(db, collectionName).updateOne(toDocument(filter), toDocument(update))
    }

    /**
     * Replaces the stored document that has the same _id.
     */
    UpdateResult update(String db, String collectionName, Document document) {
        getCollection(db, collectionName).replaceOne(Filters.eq('_id', document._id), document)
    }

    UpdateResult updateMany(String db, String collectionName, Map filter, Map update) {
        getCollection(db, collectionName).updateMany(toDocument(filter), toDocument(update))
    }

    DeleteResult delete(String db, String collectionName, String id) {
        delete(db, collectionName, new ObjectId(id))
    }

    DeleteResult delete(String db, String collectionName, ObjectId id) {
        getCollection(db, collectionName).deleteOne(Filters.eq('_id', id))
    }

    DeleteResult delete(String db, String collectionName, Map filter) {
        getCollection(db, collectionName).deleteOne(toDocument(filter))
    }

    DeleteResult deleteMany(String db, String collectionName, Map filter) {
        getCollection(db, collectionName).deleteMany(toDocument(filter))
    }

    FindIterable find(String db, String collectionName, Map filter) {
        getCollection(db, collectionName).find(toDocument(filter))
    }

    List<Document> findList(String db, String collectionName, Map filter) {
        find(db, collectionName, filter).into([])
    }

    /**
     * sort maps each field to 1 or -1; a null skip or limit leaves the rows unbounded on that side.
     */
    List<Map> findListMap(String db, String collectionName, Map filter, Map sort, Integer skip, Integer limit) {
        FindIterable iterable = find(db, collectionName, filter).sort(toDocument(sort))
        if (skip != null) {
            iterable.skip(skip)
        }
        if (limit != null) {
            iterable.limit(limit)
        }
        iterable.into([]).collect { toMap(it) }
    }

    long count(String db, String collectionName, Map filter) {
        getCollection(db, collectionName).countDocuments(toDocument(filter))
    }

    FindIterable findAll(String db, String collectionName) {
        getCollection(db, collectionName).find()
    }

    /**
     * Each filter map (field, operator, value, dataType) must hold, then the matches are grouped by
     * the groups fields, and mapper names each output field's accumulator, for example
     * [total: [operator: 'sum', field: 'amount']]. Each row holds the group fields and the outputs.
     */
    List findGroup(String db, String cname, List groups, List<Map> filters, Map<String, Map> mapper) {
        List conditions = filters.collect { Map filter ->
            MongoQueryCriteria criteria = new MongoQueryCriteria(filter)
            criteria.operator == 'like' ? Filters.regex(criteria.field, criteria.value as String)
                    : Filters."${criteria.operator}"(criteria.field, criteria.value)
        }
        List pipeline = conditions ? [Aggregates.match(Filters.and(conditions))] : []
        Document id = new Document(groups.collectEntries { [(it): '$' + it] })
        List accumulators = mapper.collect { String out, Map accumulator ->
            accumulator.operator == 'count' ? Accumulators.sum(out, 1)
                    : Accumulators."${accumulator.operator}"(out, '$' + accumulator.field)
        }
        pipeline << Aggregates.group(id, accumulators)
        getCollection(db, cname).aggregate(pipeline).into([]).collect { Document row ->
            Map result = new LinkedHashMap(row.remove('_id'))
            result.putAll(row)
            return result
        }
    }
}

/*
 * Gives callers one Spring-managed MongoDB entry point that needs no database name: almost every
 * method forwards to the trait overload with the same name that takes a database name, passing
 * databaseName as the first argument. The traits hold the real document, GridFS, conversion and
 * setup logic, and this class only picks the database. The bean exists only when MongoCondition
 * matches, and initMongo runs once before the bean is handed to callers. One exception: the GridFS
 * bucket accessor takes its database from the current session, not from databaseName.
 */
package com.obvetix.cbt.mongo.service

import com.obvetix.cbt.config.condition.MongoCondition
import com.obvetix.cbt.mongo.service.traits.DocumentOperations
import com.obvetix.cbt.mongo.service.traits.GridFsOperations
import com.obvetix.cbt.mongo.service.traits.MongoDataConverter
import com.obvetix.cbt.mongo.service.traits.MongoInitializer
import com.obvetix.cbt.web.util.TtxSessionUtils
import com.mongodb.client.FindIterable
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.client.gridfs.GridFSBucket
import com.mongodb.client.gridfs.GridFSFindIterable
import com.mongodb.client.result.DeleteResult
import com.mongodb.client.result.UpdateResult

import javax.annotation.PostConstruct

import org.bson.Document
import org.bson.types.ObjectId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Service

/**
 * Shortcuts to the trait operations that use the configured default database.
 */
@Service
@Conditional(MongoCondition)
class LegacyMongoService implements GridFsOperations, DocumentOperations, MongoDataConverter, MongoInitializer {

    private static final Logger logger = LoggerFactory.getLogger(LegacyMongoService.class)

    /**
     * Spring calls this once, after construction and injection, so initMongo can rely on injected
     * fields such as mongoProperties.
     */
    @PostConstruct
    void initIt() {
        initMongo()
    }

    /**
     * Reads the value from mongoProperties on each call, so a change to that object is seen
     * without a restart.
     */
    int getTtlDays() {
        mongoProperties.ttlDays
    }

    /**
     * The no-argument form resolves the default database through the trait's named overload;
     * Groovy tells the two apart by argument count, so this does not recurse.
     */
    MongoDatabase getDatabase() {
        getDatabase(databaseName)
    }

    /**
     * Unlike the other shortcuts, this uses the db of the current TtxSessionUtils session, so the
     * result depends on which session is active when it is called.
     */
    GridFSBucket getGridFSBucket() {
        getGridFSBucket(TtxSessionUtils.session.db)
    }

    List findGroup(String cname, List groups, List<Map> filters, Map<String, Map> mapper) {
        findGroup(databaseName, cname, groups, filters, mapper)
    }

    /**
     * With Groovy's default argument, leaving out metadata sends an empty map, never null, to the
     * trait method.
     */
    ObjectId gridFSUploadStream(InputStream inputStream, String fileName, Map metadata = [:]) {
        gridFSUploadStream(databaseName, inputStream, fileName, metadata)
    }

    void gridFSDownloadToStream(ObjectId fileId, OutputStream os) {
        gridFSDownloadToStream(databaseName, fileId, os)
    }

    void gridFSDownloadToStreamByName(String fileName, OutputStream os) {
        gridFSDownloadToStreamByName(databaseName, fileName, os)
    }

    void gridFSRenameFile(ObjectId fileId, String newName) {
        gridFSRenameFile(databaseName, fileId, newName)
    }

    void gridFSDeleteFile(ObjectId fileId) {
        gridFSDeleteFile(databaseName, fileId)
    }

    GridFSFindIterable gridFSFindFile(Map filter) {
        gridFSFindFile(databaseName, filter)
    }

    GridFSFindIterable gridFSFindFileByName(String fileName) {
        gridFSFindFileByName(databaseName, fileName)
    }

    GridFSFindIterable gridFSFindFileById(String id) {
        gridFSFindFileById(databaseName, id)
    }

    MongoCollection<Document> getCollection(String collectionName) {
        getCollection(databaseName, collectionName)
    }

    void removeCollection(String collectionName) {
        removeCollection(databaseName, collectionName)
    }

    ObjectId insert(String collectionName, Map map) {
        insert(databaseName, collectionName, map)
    }

    ObjectId insert(String collectionName, Document document) {
        insert(databaseName, collectionName, document)
    }

    void insertMany(String collectionName, List<Document> documents) {
        insertMany(databaseName, collectionName, documents)
    }

    void insertManyMaps(String collectionName, List<Map> maps) {
        insertManyMaps(databaseName, collectionName, maps)
    }

    /**
     * The String and ObjectId id overloads differ only in the id type, and Groovy chooses between
     * them by the runtime class of the argument.
     */
    UpdateResult update(String collectionName, String id, Map map) {
        update(databaseName, collectionName, id, map)
    }

    UpdateResult update(String collectionName, ObjectId id, Map map) {
        update(databaseName, collectionName, id, map)
    }

    /**
     * Groovy dispatch picks the most specific overload at runtime, so Document arguments reach
     * this one even when the static type is Map, because Document implements Map.
     */
    UpdateResult update(String collectionName, Document filter, Document update) {
        this.update(databaseName, collectionName, filter, update)
    }

    UpdateResult update(String collectionName, Map filter, Map update) {
        this.update(databaseName, collectionName, filter, update)
    }

    UpdateResult update(String collectionName, Document document) {
        update(databaseName, collectionName, document)
    }

    UpdateResult updateMany(String collectionName, Document filter, Document update) {
        updateMany(databaseName, collectionName, filter, update)
    }

    UpdateResult updateMany(String collectionName, Map filter, Map update) {
        updateMany(databaseName, collectionName, filter, update)
    }

    /**
     * Removes at most the one document matched by the id, while deleteMany below removes every
     * match of its filter.
     */
    DeleteResult delete(String collectionName, String id) {
        delete(databaseName, collectionName, id)
    }

    DeleteResult delete(String collectionName, ObjectId id) {
        delete(databaseName, collectionName, id)
    }

    DeleteResult delete(String collectionName, Map filter) {
        delete(databaseName, collectionName, filter)
    }

    DeleteResult delete(String collectionName, Document filter) {
        delete(databaseName, collectionName, filter)
    }

    DeleteResult deleteMany(String collectionName, Map filter) {
        deleteMany(databaseName, collectionName, filter)
    }

    DeleteResult deleteMany(String collectionName, Document filter) {
        deleteMany(databaseName, collectionName, filter)
    }

    FindIterable find(String collectionName, Document filter) {
        find(databaseName, collectionName, filter)
    }

    FindIterable find(String collectionName, Map filter) {
        find(databaseName, collectionName, filter)
    }

    /**
     * Unlike find, which returns a lazy cursor, this returns the matches as a List of Documents.
     */
    List<Document> findList(String collectionName, Map filter) {
        findList(databaseName, collectionName, filter)
    }

    /**
     * skip and limit are boxed Integers, so callers may pass null; they are forwarded unchanged,
     * and the trait decides what null means.
     */
    List<Map> findListMap(String collectionName, Map filter, Map sort, Integer skip, Integer limit) {
        findListMap(databaseName, collectionName, filter, sort, skip, limit)
    }

    /**
     * Returns a primitive long, so a count comes back as a number, never null.
     */
    long count(String collectionName, Map filter) {
        count(databaseName, collectionName, filter)
    }

    /**
     * Takes no filter and hands back the FindIterable, so the query runs only when the caller
     * iterates it.
     */
    FindIterable findAll(String collectionName) {
        findAll(databaseName, collectionName)
    }

}

/*
 * Exposes MongoDB document and GridFS file operations bound to the database named by the current
 * session, so callers pass only collection names, filters, ids and payloads. Each wrapper calls an
 * overload of the same name whose first argument is the database name from getDatabaseName; the
 * class gets those overloads from the traits it implements. The name is read from the session on
 * every call, so one singleton bean serves a different database per calling session. Spring runs
 * initMongo once after building the bean, before handing it to callers.
 */
package com.obvetix.cbt.mongo.service

import com.obvetix.cbt.config.condition.MongoCondition
import com.obvetix.cbt.mongo.service.traits.DocumentOperations
import com.obvetix.cbt.mongo.service.traits.GridFsOperations
import com.obvetix.cbt.mongo.service.traits.MongoDataConverter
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
 * Spring registers this bean only when MongoCondition matches.
 */
@Service
@Conditional(MongoCondition)
class ModernMongoService implements GridFsOperations, DocumentOperations, MongoDataConverter {
    private static final Logger logger = LoggerFactory.getLogger(ModernMongoService.class)

    @Override
    public String getDatabaseName() {
        // Read on every call rather than cached: each delegate below targets whatever database the
        // calling session names at that moment, and storing it in a field would pin the singleton
        // to the first session's database.
        return TtxSessionUtils.getSession().db
    }

    @PostConstruct
    void initIt() {
        // Hands setup to the trait's initMongo once Spring has finished injection, so the wrappers
        // below rely on it having run.
        initMongo()
    }

    int getTtlDays() {
        // Reads ttlDays from mongoProperties on each call, so the value is not copied into this
        // bean.
        return mongoProperties.ttlDays
    }

    MongoDatabase getDatabase() {
        // Being a no-argument getter, this also backs Groovy property access to `database`,
        // resolving the session database first and then delegating.
        getDatabase(databaseName)
    }

    GridFSBucket getGridFSBucket() {
        getGridFSBucket(databaseName)
    }

    /**
     * Groups, filters and mapper are passed through unchanged; only the database name is added.
     */
    List findGroup(String cname, List groups, List<Map> filters, Map<String, Map> mapper) {
        findGroup(databaseName, cname, groups, filters, mapper)
    }

    // -------------------------------------------------------------------------
    // 文件操作
    // -------------------------------------------------------------------------

    ObjectId gridFSUploadStream(InputStream inputStream, String fileName, Map metadata = [:]) {
        // Because metadata has a default, Groovy also generates a two-argument form, and callers
        // that omit it upload with an empty metadata map.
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

    /**
     * This takes the id as a String, unlike the rename and delete calls above, which take an
     * ObjectId.
     */
    GridFSFindIterable gridFSFindFileById(String id) {
        gridFSFindFileById(databaseName, id)
    }


    // -------------------------------------------------------------------------
    // 文档操作
    // -------------------------------------------------------------------------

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
     * This String-id overload sits beside the ObjectId one below, so Groovy picks between them by
     * the runtime type of id.
     */
    UpdateResult update(String collectionName, String id, Map map) {
        update(databaseName, collectionName, id, map)
    }

    UpdateResult update(String collectionName, ObjectId id, Map map) {
        update(databaseName, collectionName, id, map)
    }

    UpdateResult update(String collectionName, Document filter, Document update) {
        this.update(databaseName, collectionName, filter, update)
    }

    UpdateResult update(String collectionName, Map filter, Map update) {
        this.update(databaseName, collectionName, filter, update)
    }

    /**
     * Only a document is passed, so building the match filter is left to the trait overload.
     */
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
     * Like update, delete is overloaded by id type and by Map or Document filter, and Groovy
     * dispatch chooses among them at runtime.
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

    List<Document> findList(String collectionName, Map filter) {
        findList(databaseName, collectionName, filter)
    }

    /**
     * skip and limit are boxed Integers, so null can be passed straight through to the trait
     * overload.
     */
    List<Map> findListMap(String collectionName, Map filter, Map sort, Integer skip, Integer limit) {
        findListMap(databaseName, collectionName, filter, sort, skip, limit)
    }

    long count(String collectionName, Map filter) {
        count(databaseName, collectionName, filter)
    }

    /**
     * Takes no filter at all, unlike find and findList above.
     */
    FindIterable findAll(String collectionName) {
        findAll(databaseName, collectionName)
    }
}

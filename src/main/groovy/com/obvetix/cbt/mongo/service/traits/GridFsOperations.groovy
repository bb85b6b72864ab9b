/*
 * GridFS file operations on a named database, in the default bucket unless a bucket name is given.
 */
package com.obvetix.cbt.mongo.service.traits

import com.mongodb.client.gridfs.GridFSBucket
import com.mongodb.client.gridfs.GridFSBuckets
import com.mongodb.client.gridfs.GridFSFindIterable
import com.mongodb.client.gridfs.model.GridFSUploadOptions
import com.mongodb.client.model.Filters

import org.bson.Document
import org.bson.types.ObjectId

trait GridFsOperations extends MongoInitializer {

    // A new bucket handle is made on each call over the shared client's database; the bucket name
    // picks which files and chunks collections are used.
    GridFSBucket getGridFSBucket(String db, String bucketName = GridFSConstants.FS_BUCKET_NAME) {
        GridFSBuckets.create(getDatabase(db), bucketName)
    }

    ObjectId gridFSUploadStream(String db, InputStream inputStream, String fileName, Map metadata = [:]) {
        gridFSUploadStream(db, GridFSConstants.FS_BUCKET_NAME, inputStream, fileName, metadata)
    }

    // Returns the ObjectId GridFS gives the new file; the metadata map is stored with the file,
    // and by default it is empty.
    ObjectId gridFSUploadStream(String db, String bucketName, InputStream inputStream, String fileName, Map metadata = [:]) {
        getGridFSBucket(db, bucketName).uploadFromStream(fileName, inputStream, new GridFSUploadOptions().metadata(new Document(metadata)))
    }

    void gridFSDownloadToStream(String db, ObjectId fileId, OutputStream os) {
        gridFSDownloadToStream(db, GridFSConstants.FS_BUCKET_NAME, fileId, os)
    }

    void gridFSDownloadToStream(String db, String bucketName, ObjectId fileId, OutputStream os) {
        getGridFSBucket(db, bucketName).downloadToStream(fileId, os)
    }

    void gridFSDownloadToStreamByName(String db, String fileName, OutputStream os) {
        gridFSDownloadToStreamByName(db, GridFSConstants.FS_BUCKET_NAME, fileName, os)
    }

    // When several files share the name, GridFS serves its newest revision; when none does, the
    // driver throws MongoGridFSException, which the tests see as an error answer with code 500.
    void gridFSDownloadToStreamByName(String db, String bucketName, String fileName, OutputStream os) {
        getGridFSBucket(db, bucketName).downloadToStream(fileName, os)
    }

    void gridFSRenameFile(String db, ObjectId fileId, String newName) {
        gridFSRenameFile(db, GridFSConstants.FS_BUCKET_NAME, fileId, newName)
    }

    void gridFSRenameFile(String db, String bucketName, ObjectId fileId, String newName) {
        getGridFSBucket(db, bucketName).rename(fileId, newName)
    }

    // Deleting works only in the default bucket; no bucket name can be passed.
    void gridFSDeleteFile(String db, ObjectId fileId) {
        getGridFSBucket(db).delete(fileId)
    }

    // The filter is matched against the default bucket's file entries (filename, length, metadata
    // and so on), so an empty map lists every file.
    GridFSFindIterable gridFSFindFile(String db, Map filter) {
        getGridFSBucket(db).find(new Document(filter))
    }

    GridFSFindIterable gridFSFindFileByName(String db, String fileName) {
        gridFSFindFileByName(db, GridFSConstants.FS_BUCKET_NAME, fileName)
    }

    GridFSFindIterable gridFSFindFileByName(String db, String bucketName, String fileName) {
        getGridFSBucket(db, bucketName).find(Filters.eq('filename', fileName))
    }

    // The id must be a 24-character hex string, or the ObjectId constructor throws
    // IllegalArgumentException before any query runs.
    GridFSFindIterable gridFSFindFileById(String db, String id) {
        getGridFSBucket(db).find(Filters.eq('_id', new ObjectId(id)))
    }
}

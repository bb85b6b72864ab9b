/*
 * Names shared by the GridFS code: the bucket that is used when no other is given.
 */
package com.obvetix.cbt.mongo.service.traits

interface GridFSConstants {

    String FS_BUCKET_NAME = 'fs'
}

/*
 * Names one GridFS file to download, either by id or by filename, within a bucket. Each factory
 * sets just one of the two keys together with the bucket. The one-argument forms delegate to the
 * two-argument forms, passing the shared default bucket.
 */
package com.obvetix.cbt.mongo.domain

import com.obvetix.cbt.mongo.service.traits.GridFSConstants

class MongoDownloadCondition implements Serializable {

	private final long serialVersionUID = 1751543915603913830L

	String id
	String filename
	/**
	 * Objects made with the plain constructor also start in the default bucket, so a caller only
	 * needs to set id or filename.
	 */
	String bucketName = GridFSConstants.FS_BUCKET_NAME

	static MongoDownloadCondition fromId(String id) {
		MongoDownloadCondition.fromId(GridFSConstants.FS_BUCKET_NAME, id)
	}

	static MongoDownloadCondition fromId(String bucketName, String id) {
		MongoDownloadCondition condition = new MongoDownloadCondition()
		condition.id = id
		condition.bucketName = bucketName
		return condition
	}

	static MongoDownloadCondition fromFilename(String filename) {
		MongoDownloadCondition.fromFilename(GridFSConstants.FS_BUCKET_NAME, filename)
	}

	static MongoDownloadCondition fromFilename(String bucketName, String filename) {
		MongoDownloadCondition condition = new MongoDownloadCondition()
		condition.filename = filename
		condition.bucketName = bucketName
		return condition
	}
}

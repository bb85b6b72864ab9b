/*
 * Serves GridFS files over HTTP and stores uploads into GridFS through ModernMongoService, using
 * the current session's database unless one is passed in. Download methods do not stream right
 * away: they return closures that take an HttpServletResponse and write the stored file to its
 * output stream, so the caller chooses when to run them. Uploads come either as multipart files or
 * as a base64 image in a map body. When override is set and a name is given, existing files with
 * that name are first renamed with a timestamp suffix, then the new file is stored.
 */
package com.obvetix.cbt.mongo.service

import com.obvetix.cbt.config.condition.MongoCondition
import com.obvetix.cbt.general.ResponseMessage
import com.obvetix.cbt.general.ResponseMessageFactory
import com.obvetix.cbt.mongo.domain.MongoDownloadCondition
import com.obvetix.cbt.mongo.service.traits.GridFSConstants
import com.obvetix.cbt.web.util.TtxSessionUtils

import java.awt.image.BufferedImage
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import javax.imageio.ImageIO
import javax.servlet.http.HttpServletResponse

import org.bson.types.ObjectId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

@Service
@Conditional(MongoCondition)
class HttpMongoFileService {

    private Logger logger = LoggerFactory.getLogger(this.getClass())

    @Autowired
    private ModernMongoService mongoService

    /**
     * An id wins when both id and filename are set. Null is returned when neither is set, so
     * callers must check for a null closure.
     */
    Closure gridFSDownloadByCondition(MongoDownloadCondition condition) {
        if (condition.id) {
            return gridFSDownloadById(condition.bucketName, condition.id)
        } else if (condition.filename) {
            return gridFSDownloadByName(condition.bucketName, condition.filename)
        }
        return null
    }

    Closure gridFSDownloadById(String id) { gridFSDownloadById GridFSConstants.FS_BUCKET_NAME, id }

    Closure gridFSDownloadByName(String filename) { gridFSDownloadByName GridFSConstants.FS_BUCKET_NAME, filename }

    /**
     * The session database is read here, when the closure is built, not later when it runs.
     */
    Closure gridFSDownloadById(String bucketName, String id) { gridFSDownloadById TtxSessionUtils.getSession().db, bucketName, id }

    Closure gridFSDownloadById(String db, String bucketName, String id) {
        // The ObjectId is parsed only when the closure runs, so a malformed id string fails at
        // download time rather than here.
        return { HttpServletResponse response ->
            mongoService.gridFSDownloadToStream db, bucketName, new ObjectId(id), response.getOutputStream()
        }
    }

    Closure gridFSDownloadByName(String bucketName, String filename) {
        gridFSDownloadByName TtxSessionUtils.getSession().db, bucketName, filename
    }

    Closure gridFSDownloadByName(String db, String bucketName, String filename) {
        return { HttpServletResponse response ->
            mongoService.gridFSDownloadToStreamByName db, bucketName, filename, response.getOutputStream()
        }
    }

    /**
     * 批量上傳檔案
     * @param files 要上傳的檔案
     */
    List uploadFiles(MultipartFile[] files, Boolean override, String bucketName = GridFSConstants.FS_BUCKET_NAME) {
        // Empty files, which get a plain message string, and results without data are dropped by
        // grep. The list can therefore be shorter than the input and holds only the id/fileName
        // maps.
        return files.collect{ file ->
            def result = upload file, override, bucketName
            if (result instanceof ResponseMessage && result.data) {
                return result.data
            } else {
                return null
            }
        }.grep{ it != null }
    }

    /**
     * 上傳單個檔案
     * @param file 要上傳的檔案
     * @return 上傳結果
     */
    Object upload(MultipartFile file, boolean override = false, String bucketName = GridFSConstants.FS_BUCKET_NAME) {
        String fileName = file.getOriginalFilename()
        if (!file.isEmpty()) {
            if (override && fileName) {
                List files = mongoService.gridFSFindFileByName(TtxSessionUtils.getSession().db, bucketName, fileName)?.collect { it }
                if (files && files.size() > 0) {
                    // The suffix has second precision and is computed once, so every matching file
                    // gets the same backup name, for example "a.txt" plus a dot and a 14-digit
                    // timestamp.
                    String backupFileName = fileName + '.' + LocalDateTime.now().format(DateTimeFormatter.ofPattern('yyyyMMddHHmmss'))
                    files.each {
                        mongoService.gridFSRenameFile TtxSessionUtils.getSession().db, bucketName, it.id.asObjectId().value, backupFileName
                    }
                }
            }
            // Storing always creates a new GridFS file, so without override, files with the same
            // name pile up side by side.
            ObjectId id = mongoService.gridFSUploadStream(TtxSessionUtils.getSession().db, bucketName, file.getInputStream(), fileName)
            return ResponseMessageFactory.success([id: id.toString(), fileName: fileName])
        } else {
            // This returns a String rather than a ResponseMessage, which uploadFiles filters out.
            return 'You failed to upload because the file was empty.'
        }
    }

    ResponseMessage restUpload(Map body, boolean override = false) {
        String base64 = body.file
        String fileName = body.fileName ? body.fileName : ''
        // Strips a data-URL header up to the first comma. With no comma, indexOf gives -1 and the
        // whole string is decoded.
        final String imageBase64 = base64.substring(base64.indexOf(',') + 1)
        File file = null
        try {
            // Base64のdataから物理ファイルを作成する。
            byte[] imageByte = Base64.decoder.decode(imageBase64.getBytes())
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte)
            // The image is decoded and rewritten as PNG in a temp file, so the stored bytes are
            // PNG whatever format was sent.
            BufferedImage image = ImageIO.read(bis)
            bis.close()
            file = File.createTempFile("base64image", ".png")
            ImageIO.write(image, "png", file)

            // 同名の既存ファイルをバックアップ名にリネームする。
            if (override && fileName) {
                // Unlike upload, these lookup, rename and store calls pass no bucket name.
                List files = mongoService.gridFSFindFileByName(TtxSessionUtils.getSession().db, fileName)?.collect { it }
                if (files && files.size() > 0) {
                    String backupFileName = fileName + '.' + LocalDateTime.now().format(DateTimeFormatter.ofPattern('yyyyMMddHHmmss'))
                    files.each {
                        mongoService.gridFSRenameFile TtxSessionUtils.getSession().db, it.id.asObjectId().value, backupFileName
                    }
                }
            }

            ObjectId id = file.withInputStream { mongoService.gridFSUploadStream TtxSessionUtils.getSession().db, it, fileName }
            return ResponseMessageFactory.success(id.toString())
        } catch (IOException | IllegalArgumentException e) {
            logger.error('error', e)
            return ResponseMessageFactory.error(e.getMessage(), e)
        } finally {
            file?.delete()
        }
    }

}

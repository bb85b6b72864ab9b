/*
 * Hands the HTTP file requests to HttpMongoFileService and answers with what it returns. POST
 * /session is the sign-in stand-in: the real sign-in belongs to the host, and here it only sets
 * the database of the caller's session.
 */
package com.obvetix.cbt.mongo

import com.obvetix.cbt.config.condition.MongoCondition
import com.obvetix.cbt.general.ResponseMessageFactory
import com.obvetix.cbt.mongo.domain.MongoDownloadCondition
import com.obvetix.cbt.mongo.service.HttpMongoFileService
import com.obvetix.cbt.mongo.service.traits.GridFSConstants
import com.obvetix.cbt.web.util.TtxSessionUtils

import javax.servlet.http.HttpServletResponse

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Conditional
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

@RestController
@Conditional(MongoCondition)
class MongoFileController {

    @Autowired
    private HttpMongoFileService httpMongoFileService

    @PostMapping('/upload')
    Object upload(@RequestParam('file') MultipartFile file, @RequestParam(defaultValue = 'false') boolean override,
                  @RequestParam(defaultValue = GridFSConstants.FS_BUCKET_NAME) String bucketName) {
        httpMongoFileService.upload(file, override, bucketName)
    }

    @PostMapping('/uploadFiles')
    List uploadFiles(@RequestParam('files') MultipartFile[] files, @RequestParam(defaultValue = 'false') boolean override) {
        httpMongoFileService.uploadFiles(files, override)
    }

    @PostMapping('/restUpload')
    Object restUpload(@RequestBody Map body, @RequestParam(defaultValue = 'false') boolean override) {
        httpMongoFileService.restUpload(body, override)
    }

    /**
     * The file is written straight to the response; without id or filename the answer is an error.
     */
    @GetMapping('/download')
    Object download(MongoDownloadCondition condition, HttpServletResponse response) {
        Closure download = httpMongoFileService.gridFSDownloadByCondition(condition)
        if (download == null) {
            return ResponseMessageFactory.error('id or filename is required', null)
        }
        download(response)
        return null
    }

    @PostMapping('/session')
    Map session(@RequestParam String db) {
        TtxSessionUtils.session.db = db
        return TtxSessionUtils.session
    }
}

/*
 * Runs the Spring Boot application against an in-memory MongoDB server and checks the document and
 * GridFS services both directly and through the HTTP endpoints. A static server on a free port
 * feeds mongo.uri, which lets MongoCondition create the Mongo beans. One MockHttpSession per test
 * instance ties direct service calls and MockMvc requests together: useSession binds it to the
 * thread for TtxSessionUtils, and json and download send it with each request, so a database
 * chosen through /session is the one the services then use. The tests cover session databases,
 * grouping with filters, upload and download by id, name and bucket, override renaming, empty
 * files, base64 images and failures.
 */
package com.obvetix.cbt

import com.fasterxml.jackson.databind.ObjectMapper
import com.obvetix.cbt.mongo.service.LegacyMongoService
import com.obvetix.cbt.mongo.service.ModernMongoService
import com.obvetix.cbt.web.util.TtxSessionUtils
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.nio.charset.StandardCharsets
import javax.imageio.ImageIO

import org.bson.Document
import org.bson.types.ObjectId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpSession
import org.springframework.mock.web.MockMultipartFile
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.servlet.MockMvc
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension)
class MongoJobsTest {

    /**
     * Port 0 lets the system choose a free port; the field is static so the server is up before
     * the property source below reads its port.
     */
    static MongoServer server = new MongoServer(new MemoryBackend()).tap { bind('127.0.0.1', 0) }

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        registry.add('mongo.uri') { "mongodb://127.0.0.1:${server.localAddress.port}".toString() }
    }

    @Autowired
    MockMvc mockMvc
    @Autowired
    LegacyMongoService legacy
    @Autowired
    ModernMongoService modern

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh session and
     * therefore the configured database.
     */
    MockHttpSession session = new MockHttpSession()

    /**
     * Clears the request bound by useSession so it cannot carry a session into the next test.
     */
    @AfterEach
    void clearRequest() {
        RequestContextHolder.resetRequestAttributes()
    }

    /**
     * TtxSessionUtils reads the session from the thread's current request, so direct service calls
     * need this mock request bound first.
     */
    void useSession() {
        MockHttpServletRequest request = new MockHttpServletRequest()
        request.session = session
        RequestContextHolder.requestAttributes = new ServletRequestAttributes(request)
    }

    /**
     * The body is read as UTF-8 because some error messages hold non-ASCII text.
     */
    Map json(def request) {
        new ObjectMapper().readValue(mockMvc.perform(request.session(session)).andReturn().response.getContentAsString(StandardCharsets.UTF_8), Map)
    }

    byte[] download(String query) {
        mockMvc.perform(get("/download?${query}").session(session)).andReturn().response.contentAsByteArray
    }

    @Test
    void documentsGoToTheSessionDatabaseOrTheConfiguredOne() {
        useSession()
        assert TtxSessionUtils.session.db == 'cbt'
        // From here on, the calls without a database name go to tenant, since that is now the
        // session's db.
        assert json(post('/session').param('db', 'tenant')) == [db: 'tenant']
        ObjectId id = modern.insert('people', [name: 'ann', age: 30])
        modern.insertManyMaps('people', [[name: 'bob', age: 20], [name: 'cy', age: 40]])
        modern.update('people', id.toString(), [age: 31])
        // Sorted by age descending the rows are cy 40, ann 31, bob 20; skipping one and taking one
        // leaves ann, with _id turned back into its hex string.
        assert modern.findListMap('people', [:], [age: -1], 1, 1) == [[_id: id.toString(), name: 'ann', age: 31]]
        assert modern.findListMap('people', [:], [age: 1], null, null)*.name == ['bob', 'ann', 'cy']
        modern.update('people', [name: 'bob'], ['$set': [age: 50]])
        modern.update('people', new Document(name: 'cy'), new Document('$inc', [age: 1]))
        // bob was set to 50 and cy raised from 40 to 41, so ascending ages read 31, 41, 50.
        assert modern.findListMap('people', [:], [age: 1], null, null)*.age == [31, 41, 50]
        assert modern.delete('people', id).deletedCount == 1
        // ann was deleted, so two of the three tenant documents remain.
        assert legacy.count('tenant', 'people', [:]) == 2

        // The legacy calls without a database name land in cbt, as the check below shows, and not
        // in the session's tenant.
        legacy.insert('people', [name: 'dee', age: 1])
        Document dee = legacy.findList('people', [:]).first()
        dee.age = 2
        legacy.update('people', dee)
        legacy.update('people', [name: 'dee'], ['$inc': [age: 3]])
        legacy.update('people', new Document(name: 'dee'), new Document('$inc', [age: 1]))
        // dee starts at age 1, is replaced with 2, then raised by 3 and by 1, giving 6.
        assert legacy.findList('cbt', 'people', [:])*.age == [6]
        assert [legacy.ttlDays, modern.ttlDays] == [30, 30]
    }

    @Test
    void findGroupFiltersByDateAndAccumulates() {
        Closure day = { String text -> new SimpleDateFormat('yyyy-MM-dd').parse(text) }
        // The 2021 row lies before the date filter below, so only the first three rows are
        // grouped.
        legacy.insertManyMaps('sales', [[shop: 'a', amount: 5, day: day('2022-01-02')], [shop: 'a', amount: 7, day: day('2022-01-03')],
                                        [shop: 'b', amount: 1, day: day('2022-01-03')], [shop: 'a', amount: 100, day: day('2021-12-31')]])
        List rows = legacy.findGroup('sales', ['shop'], [[field: 'day', operator: 'gte', value: '2022-01-01', dataType: 'date']],
                [total: [operator: 'sum', field: 'amount'], top: [operator: 'max', field: 'amount']])
        // Shop a sums 5 and 7 to 12 with maximum 7; shop b has only its single row of 1.
        assert rows.sort { it.shop } == [[shop: 'a', total: 12, top: 7], [shop: 'b', total: 1, top: 1]]
        // Without a date filter all three shop a rows match the regex, and the count accumulator
        // adds 1 per row.
        assert legacy.findGroup('sales', ['shop'], [[field: 'shop', operator: 'like', value: 'a']], [n: [operator: 'count']]) == [[shop: 'a', n: 3]]
    }

    @Test
    void uploadedFilesComeBackByIdAndByName() {
        Map result = json(multipart('/upload').file(new MockMultipartFile('file', 'one.txt', 'text/plain', 'one'.bytes)))
        assert download("id=${result.data.id}") == 'one'.bytes
        assert download('filename=one.txt') == 'one'.bytes
        assert json(get('/download')).msg == 'id or filename is required'
    }

    @Test
    void overrideRenamesTheEarlierFile() {
        // The second upload with override set renames the first file with a 14-digit suffix and
        // keeps it, so both files stay stored.
        2.times {
            mockMvc.perform(multipart('/upload').file(new MockMultipartFile('file', 'two.txt', 'text/plain', 'two'.bytes))
                    .param('override', 'true').session(session))
        }
        List names = legacy.gridFSFindFile([:]).collect { it.filename }.findAll { it.startsWith('two.txt') }
        assert names.size() == 2 && names.contains('two.txt') && names.any { it ==~ /two\.txt\.\d{14}/ }
    }

    @Test
    void emptyFilesAreRefusedAndDroppedFromBatches() {
        MockMultipartFile empty = new MockMultipartFile('files', 'empty.txt', 'text/plain', new byte[0])
        // A single empty upload is answered with plain text instead of a JSON message.
        assert mockMvc.perform(multipart('/upload').file(new MockMultipartFile('file', 'empty.txt', 'text/plain', new byte[0])))
                .andReturn().response.contentAsString == 'You failed to upload because the file was empty.'
        List rows = new ObjectMapper().readValue(mockMvc.perform(multipart('/uploadFiles').file(empty)
                .file(new MockMultipartFile('files', 'full.txt', 'text/plain', 'full'.bytes))).andReturn().response.contentAsString, List)
        // In a batch the empty file is dropped silently and only the full one is stored.
        assert rows*.fileName == ['full.txt']
    }

    @Test
    void base64ImageIsStoredAsPng() {
        // A 3 by 2 PNG sent as a data URL must come back with the same size, and the number of
        // base64image temporary files must not grow.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB)
        ByteArrayOutputStream png = new ByteArrayOutputStream()
        ImageIO.write(image, 'png', png)
        Closure tempFiles = { new File(System.getProperty('java.io.tmpdir')).list().findAll { it.startsWith('base64image') }.size() }
        int before = tempFiles()
        String body = new ObjectMapper().writeValueAsString([file: 'data:image/png;base64,' + png.toByteArray().encodeBase64(), fileName: 'x.png'])
        Map result = json(post('/restUpload').contentType('application/json').content(body))
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(download("id=${result.data}")))
        assert [stored.width, stored.height] == [3, 2]
        assert tempFiles() == before
    }

    @Test
    void bucketFilesAreFoundOnlyThereAndMissingFilesAnswerAnError(CapturedOutput output) {
        mockMvc.perform(multipart('/upload').file(new MockMultipartFile('file', 'three.txt', 'text/plain', 'three'.bytes))
                .param('bucketName', 'docs').session(session))
        // The file lives only in the docs bucket, so a name lookup in the default bucket fails
        // below.
        assert download('filename=three.txt&bucketName=docs') == 'three'.bytes
        Map missing = json(get('/download').param('filename', 'three.txt'))
        assert [missing.code, missing.msg] == [500, '文件读取异常']
        assert json(get('/download').param('id', new ObjectId().toString())).code == 500
        // The captured console output shows the driver's exception was logged.
        assert output.toString().contains('MongoGridFSException')
    }
}

/*
 * Checks two pieces of support code without a Mongo server: that the application starts without
 * its Mongo beans when mongo.uri is empty, and how MongoQueryCriteria converts date and datetime
 * values, including under concurrent use.
 */
package com.obvetix.cbt

import com.obvetix.cbt.mongo.query.MongoQueryCriteria
import com.obvetix.cbt.mongo.service.HttpMongoFileService
import com.obvetix.cbt.mongo.service.LegacyMongoService

import java.text.SimpleDateFormat
import java.util.concurrent.Callable
import java.util.concurrent.Executors

import org.junit.jupiter.api.Test
import org.springframework.boot.WebApplicationType
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.context.ConfigurableApplicationContext

class SupportClassesTest {

    @Test
    void startsWithoutMongoBeansWhenNoUriIsSet() {
        // An empty mongo.uri reads as false in MongoCondition, so the conditional Mongo beans are
        // skipped; no web server is started.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(Application)
                .web(WebApplicationType.NONE).run('--mongo.uri=')
        try {
            assert context.getBeanNamesForType(HttpMongoFileService).length == 0
            assert context.getBeanNamesForType(LegacyMongoService).length == 0
        } finally {
            context.close()
        }
    }

    @Test
    void criteriaConvertDatesAndKeepWhatDoesNotParse() {
        Closure value = { String dataType, String given ->
            new MongoQueryCriteria([field: 'day', operator: 'gte', value: given, dataType: dataType]).value
        }
        assert value('date', '2022-01-02') == new SimpleDateFormat('yyyy-MM-dd').parse('2022-01-02')
        assert value('datetime', '2022-01-02 03:04:05') == new SimpleDateFormat('yyyy-MM-dd HH:mm:ss').parse('2022-01-02 03:04:05')
        // Text that fails to parse, or has no dataType, stays the given string.
        assert value('date', 'soon') == 'soon'
        assert value(null, '2022-01-02') == '2022-01-02'
        // Eight threads parse the same datetime 800 times, and every result must equal a single
        // plain parse.
        List parsed = Executors.newFixedThreadPool(8).invokeAll((1..800).collect { { -> value('datetime', '2022-01-02 03:04:05') } as Callable })*.get()
        assert parsed.unique() == [value('datetime', '2022-01-02 03:04:05')]
    }
}

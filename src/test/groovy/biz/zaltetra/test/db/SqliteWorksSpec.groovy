/*
 * Checks one SqliteWorks paging call against a shared five-row table that is built once for the
 * spec and closed at its end.
 */
package biz.zaltetra.test.db

import spock.lang.Shared
import spock.lang.Specification

class SqliteWorksSpec extends Specification {
    @Shared
    SqliteWorks dataBase = new SqliteWorks()

    def setupSpec() {
        dataBase.createTable('colours', 'id int')
        (1..5).each { dataBase.insertInto('colours', "$it") }
    }

    def cleanupSpec() {
        dataBase.close()
    }

    def "selectFrom reads limit and offset as LIMIT offset, count"() {
        when:
        def rows = dataBase.selectFrom('colours', 'id', 2, 3)

        then:
        rows.next() && rows.getInt('id') == 4
        rows.next() && rows.getInt('id') == 5
        !rows.next()
    }
}

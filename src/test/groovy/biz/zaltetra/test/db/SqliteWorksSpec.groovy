package biz.zaltetra.test.db

import spock.lang.Shared
import spock.lang.Specification

class SqliteWorksSpec extends Specification {
    @Shared
    SqliteWorks dataBase = new SqliteWorks()

    def setupSpec() {
        dataBase.createTable('colours', 'id int', 'name text')
        (1..5).each { dataBase.insertInto('colours', "$it", "'colour$it'") }
    }

    def cleanupSpec() {
        dataBase.close()
    }

    def "selectFrom joins a field list and reads limit and offset as LIMIT offset, count"() {
        when:
        def rows = dataBase.selectFrom('colours', ['id', 'name'], 2, 3)

        then:
        rows.next() && rows.getInt('id') == 4 && rows.getString('name') == 'colour4'
        rows.next() && rows.getInt('id') == 5
        !rows.next()
    }

    def "createTable without fields returns false and leaves the table"() {
        expect:
        dataBase.createTable('colours') == false
        dataBase.selectFrom('colours').next()
    }
}

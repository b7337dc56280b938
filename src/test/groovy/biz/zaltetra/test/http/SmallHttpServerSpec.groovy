/*
 * Checks the HTTP endpoints of a server that is started once on a free port and shared by every
 * feature, then stopped along with its database. A second JVM is also started on port 8989 to show
 * that /stop ends the process, and the query-string parser is tested directly.
 */
package biz.zaltetra.test.http

import groovy.json.JsonSlurper
import spock.lang.Shared
import spock.lang.Specification
import spock.lang.TempDir

class SmallHttpServerSpec extends Specification {
    @Shared
    SmallHttpServer httpServer = new SmallHttpServer(0)
    @TempDir
    File childDir

    def setupSpec() {
        httpServer.start()
    }

    def cleanupSpec() {
        httpServer.server.stop(0)
        httpServer.clopeApp.dataBase.close()
    }

    /**
     * The 60-second read timeout leaves time for clustering to finish before the answer arrives.
     */
    def get(String path, int port = httpServer.server.address.port) {
        return new JsonSlurper().parseText(new URL("http://localhost:${port}${path}").getText(readTimeout: 60000))
    }

    def "/getSrcData answers all 455 transactions, id 1 being red, blue, green"() {
        when:
        def transactions = get('/getSrcData')

        then:
        transactions.size() == 455
        transactions[0].id == 1
        transactions[0].objects*.value == ['red', 'blue', 'green']
    }

    def "/getResults answers clusters that hold every item of the 455 transactions"() {
        when:
        def clusters = get('/getResults')

        then:
        clusters.size() > 1
        // Each transaction holds 3 items, so adding up the freq values of every cluster's gist
        // must give 1365.
        clusters.sum { it.gist.sum(0) { it.freq } } == 455 * 3
    }

    def "/getResults?rval=X clusters with that exponent, and later runs still answer"() {
        when:
        def byDefault = get('/getResults')
        def withRval = get('/getResults?rval=1.2')

        then:
        withRval != byDefault
        withRval.size() == 1
        get('/getResults') == withRval
    }

    def "/getResults answers 500 to an rval that is no number, and later runs still answer"() {
        when:
        def connection = new URL("http://localhost:${httpServer.server.address.port}/getResults?rval=abc").openConnection()
        connection.readTimeout = 60000

        then:
        connection.responseCode == 500
        !get('/getResults').empty
    }

    def "/stop ends the process with exit code 0"() {
        given:
        def java = new File(System.getProperty('java.home'), 'bin/java').path
        // The child JVM runs the server's main class with this test's classpath, inside a
        // temporary directory.
        def process = new ProcessBuilder(java, '-cp', System.getProperty('java.class.path'), SmallHttpServer.name)
                .directory(childDir).inheritIO().start()

        when:
        def answered = false
        // This polls up to 120 times, 500 ms apart, which allows about 60 seconds for the child to
        // answer.
        for (int i = 0; i < 120 && !answered; i++) {
            try {
                answered = get('/getSrcData', 8989).size() == 455
            } catch (IOException ex) {
                sleep(500)
            }
        }
        try {
            new URL('http://localhost:8989/stop').text
        } catch (IOException ex) {
            // the handler closes the exchange without an answer
        }

        then:
        answered
        // waitFor returns after at most 60 seconds, so exitValue is read only once the child has
        // ended or that time is up.
        process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)
        process.exitValue() == 0

        cleanup:
        process.destroyForcibly()
    }

    def "queryStringToMap splits pairs on & and =, and gives an empty value to a key without one"() {
        expect:
        httpServer.queryStringToMap('rval=2.5&x=1') == [rval: '2.5', x: '1']
        // A key with no '=' and a key with nothing after '=' both map to an empty string.
        httpServer.queryStringToMap('rval&x=') == [rval: '', x: '']
    }
}

package biz.zaltetra.test.clust

import groovy.json.JsonBuilder
import spock.lang.Specification

class ClopeSpec extends Specification {

    def "Cluster derives S, W and G from its transactions, and G is 0 once it is empty"() {
        given:
        def cluster = new Cluster(1)
        cluster.addTransaction(new Transaction(1, [0: 'red', 1: 'blue', 2: 'green']))
        cluster.addTransaction(new Transaction(2, [0: 'red', 1: 'blue', 3: 'yellow']))

        expect:
        cluster.s == 6
        cluster.w == 4
        cluster.g == 6 / 16

        when:
        cluster.clear()

        then:
        cluster.s == 0
        cluster.g == 0
    }

    def "run moves transactions away from where startWork put them"() {
        given:
        def clope = new Clope()
        clope.initData()

        when:
        def refined = clope.run([:]) { it }
        clope.clusters.clear()
        clope.objectTypes.clear()
        clope.startWork()

        then:
        new JsonBuilder(clope.clustersJson).toString() != refined

        cleanup:
        clope.dataBase.close()
    }
}

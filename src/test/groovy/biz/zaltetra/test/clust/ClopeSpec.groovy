/*
 * Checks the clustering class on three points: the add-cost score for a transaction, that reading
 * transactions leaves their table free to be created again, and that run's result differs from
 * what startWork alone gives. Each feature makes its own Clope and closes its database in cleanup.
 */
package biz.zaltetra.test.clust

import groovy.json.JsonBuilder
import spock.lang.Specification

class ClopeSpec extends Specification {

    def "deltaAdd widens the cluster only by the transaction's new keys"() {
        given:
        def clope = new Clope()
        def cluster = new Cluster(1)
        cluster.addTransaction(new Transaction(1, [0: 'red', 1: 'blue', 2: 'green']))
        cluster.addTransaction(new Transaction(2, [0: 'red', 1: 'blue', 3: 'yellow']))

        // The new transaction brings no new key, so the width stays 4 and both terms share the
        // divisor 4^1.8; the item count goes from 6 to 9 and the transaction count from 2 to 3.
        expect:
        Math.abs(clope.deltaAdd(cluster, new Transaction(3, [0: 'red', 1: 'blue', 2: 'green'])) - (9 * 3 - 6 * 2) / Math.pow(4, 1.8f)) < 1e-9

        cleanup:
        clope.dataBase.close()
    }

    def "reading the transactions leaves no statement open, so the table can be created again"() {
        given:
        def clope = new Clope()
        clope.initData()

        when:
        clope.transactionsJson

        // createTable answering 0 here is taken to mean nothing still holds the transactions table
        // after the read.
        then:
        clope.dataBase.createTable(Clope.TBL_TRANSACTIONS, 'id int primary key not null', 'objects text') == 0

        cleanup:
        clope.dataBase.close()
    }

    def "run moves transactions away from where startWork put them"() {
        given:
        def clope = new Clope()
        clope.initData()

        when:
        def refined = clope.run([:]) { it }
        // Both collections are emptied so startWork begins from nothing and its layout is compared
        // with run's.
        clope.clusters.clear()
        clope.objectTypes.clear()
        clope.startWork()

        then:
        new JsonBuilder(clope.clustersJson).toString() != refined

        cleanup:
        clope.dataBase.close()
    }
}

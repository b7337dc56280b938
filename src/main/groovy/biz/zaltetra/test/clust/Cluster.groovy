/*
 * Groups transactions by their id and derives statistics from them: W is the number of distinct
 * object keys, S is the total item count, and G is S divided by W squared. Each statistic is
 * recomputed from the transaction map on every call, so adding, removing or clearing transactions
 * shows up at once. toJson turns the map into a list of id and object entries.
 */
package biz.zaltetra.test.clust

class Cluster {
    def transactions = [:]

    String toString() {
        return transactions.toString() + "\n"
    }

    def clusterId

    /**
     *
     * @param clusterId - id of cluster
     */
    Cluster(clusterId) {
        this.clusterId = clusterId
    }

    def addTransaction(Transaction transaction) {
        // A transaction with an id already present replaces the earlier one, and put returns that
        // earlier value or null.
        return transactions.put(transaction.id, transaction)
    }

    def removeTransaction(Transaction transaction) {
        return transactions.remove(transaction.id)
    }

    def getW() {
        // W counts distinct keys only, so a key seen in three transactions adds one.
        return objTypes.size()
    }

    def getObjCount() {
        // Gives the same total as getS.
        def ocnt = 0
        transactions.each {
            Transaction transaction = it.value
            ocnt += transaction.itemCount
        }
        return ocnt
    }

    // counts how many times each object key occurs over all transactions
    def getObjTypes() {
        Map types = [:]

        transactions.each {
            it.value.objects.each { to ->
                if (!types.containsKey(to.key))
                    types.put(to.key, 1)
                else
                    types[to.key] += 1
            }
        }

        return types
    }

    // counts how many times each object value occurs over all transactions
    def getGistoData() {
        Map types = [:]

        transactions.each {
            it.value.objects.each { to ->
                if (!types.containsKey(to.value))
                    types.put(to.value, 1)
                else
                    types[to.value] += 1
            }
        }

        return types
    }

    // S - sum of item counts over all transactions
    def getS() {
        def summ = 0
        transactions.each { idx, Transaction transaction ->
            summ += transaction.itemCount
        }
        return summ
    }

    // G = S / W^2
    def getG() {
        try {
            // For example, S = 6 and W = 2 gives 6 / 4 = 1.5. An empty cluster has W = 0, so the
            // division throws and 0 is returned instead.
            return s / (w * w)
        }
        catch (Exception ex) {
            return 0
        }
    }

    // The number of transactions in the cluster
    def getTransCount() {
        return transactions.size()
    }

    // clearing the cluster of all transactions
    def clear() {
        return transactions.clear()
    }

    /**
     * preparing data for JSON-output of calculation results
     */
    def toJson() {
        List toJson = []

        transactions.each {
            toJson.add([id: it.key, objects: it.value.toJson()])
        }

        return toJson
    }
}

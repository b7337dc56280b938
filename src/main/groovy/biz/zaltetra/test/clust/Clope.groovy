/*
 * Clusters categorical transactions by a CLOPE-style profit measure, reading them from a database
 * table that initData fills with three-name combinations of a fixed fifteen-name list. initData
 * must run first on the same instance, because it sets linesCnt, the row count every later pass
 * loops over. run resets the shared cluster map and object-name list, takes an optional exponent
 * from the query parameters, assigns each row in startWork, moves rows between clusters in
 * accuracyIterationWork, and passes the clusters to the caller's callback as a JSON string.
 * readTransaction keys each object by its position in objectTypes, so those keys only agree
 * within one run.
 */
package biz.zaltetra.test.clust

import biz.zaltetra.test.db.SqliteWorks
import groovy.json.JsonBuilder
import org.paukov.combinatorics.Factory
import org.paukov.combinatorics.Generator
import org.paukov.combinatorics.ICombinatoricsVector

class Clope {
    /**
     * Keyed by clusterId; startWork hands out ids as size()+1, so they stay 1, 2, 3… because only
     * the tentative newest cluster is ever removed.
     */
    private def clusters = [:]
    /**
     * Object names in first-seen order; a name's position here is the key readTransaction gives
     * it.
     */
    private def objectTypes = []
    /**
     * Gains one Transaction per row in startWork and is not emptied by run.
     */
    private def transactions = []
    private def linesCnt = 0
    private SqliteWorks dataBase = new SqliteWorks()
    /**
     * Exponent applied to cluster width in every profit formula; a larger value lowers the score
     * of wide clusters more.
     */
    private float r = 1.8
    /**
     * Guards run against re-entry.
     */
    boolean isRunning = false
    private resultAction = null

    static final def TBL_TRANSACTIONS = 'transactions'

    def initData(){
        dataBase.createTable(TBL_TRANSACTIONS, (String[]) ['id int primary key not null', 'objects text'])
        // Only three-element combinations are stored, so 15 choose 3 = 455 rows with ids 1 to 455.
        ICombinatoricsVector originVector = Factory.createVector(["red","blue","green", "yellow", "orange", "aero", "aqua", "amber", "black", "blond", "bole", "brown", "camel", "pink", "carmine"])
        def j = 0
        for (int i = 1; i <= originVector.size; ++i) {
            Generator<ICombinatoricsVector<String>> generator =
                    Factory.createSimpleCombinationGenerator(originVector, i)
            for (ICombinatoricsVector<String> combinatoricsVector : generator) {
                if(combinatoricsVector.size == 3) {
                    dataBase.insertInto(TBL_TRANSACTIONS, (String[]) [++j,'"'+combinatoricsVector.vector.join(',')+'"'])
                }
            }
        }
        linesCnt = j
        return j
    }

    def getTransactionsJson(){
        def toJson = []
        for(int i=0;i<linesCnt;i++){
            // Row offsets start at 0 while ids start at 1, so offset i is the row with id i+1.
            Transaction transaction = new Transaction(i+1,readTransaction(i))
            toJson.add(['id':transaction.id,'objects':transaction.toJson()])
        }
        return new JsonBuilder(toJson).toString()
    }

    /**
     * Returns a list rather than a string; run serializes it. Each gist entry is one key/value
     * pair of the cluster's gistoData.
     */
    def getClustersJson(){
        def toJson = []
        def gistToJson = {gist ->
            def gistJson = []
            gist.each{gst ->
                gistJson.add(['objval':gst.key,'freq':gst.value])
            }
            return gistJson
        }
        clusters.each {
            Cluster cluster = it.value
            toJson.add(['id':cluster.clusterId,'gist':gistToJson(cluster.gistoData)])
        }
        return toJson
    }

    def run(queryParams,resultAction ){
            if (!isRunning){
                isRunning = true
                JsonBuilder builder
                try {
                    objectTypes.clear()
                    clusters.each{it.value.clear()}
                    clusters.clear()
                    this.resultAction = resultAction
                    // An rval entry replaces the exponent for this and all later runs.
                    if(queryParams.containsKey('rval')){
                        this.r = queryParams.get('rval') as float
                    }
                    startWork()
                    accuracyIterationWork()
                    builder = new JsonBuilder(clustersJson)
                } finally {
                    // Cleared also when the run throws, and before the callback, so the callback
                    // itself can start another run.
                    isRunning = false
                }
                return resultAction(builder.toString())
             }
             return 'running'
    }

    def startWork(){
        try{
            for(int i=0;i<linesCnt;i++){
                Transaction transaction = new Transaction(i+1,readTransaction(i))
                transactions.add(transaction)
                // The first row always opens cluster 1.
                if(clusters.size() == 0){
                    Cluster cluster = new Cluster(1)
                    cluster.addTransaction(transaction)
                    clusters.put(cluster.clusterId,cluster)
                } else {
                    def profitVals = [:]
                    // Each existing cluster is scored by adding the transaction, computing the
                    // whole clustering's profit, then undoing the add.
                    clusters.each {
                        Cluster iterateCluster = it.value
                        iterateCluster.addTransaction(transaction)
                        profitVals.put(iterateCluster.clusterId,currentProfit())
                        iterateCluster.removeTransaction(transaction)
                    }

                    // The new cluster must be in the map before scoring, because currentProfit
                    // sums only over the map.
                    Cluster tempCluster = new Cluster(clusters.size()+1)
                    clusters.put(tempCluster.clusterId, tempCluster)
                    tempCluster.addTransaction(transaction)

                    profitVals.put(tempCluster.clusterId,currentProfit())
                    def maxProfitCluster = profitVals.max{it.value}.key

                    // When an existing cluster wins, the tentative cluster is dropped and the
                    // transaction is added to the winner.
                    if(maxProfitCluster != tempCluster.clusterId){
                        clusters.remove(tempCluster.clusterId)
                        clusters.get(maxProfitCluster).addTransaction(transaction)
                    }
                }
            }
        }catch(Exception ex){
            // A failure stops assignment at the current row and fails the run.
            println "[BAS] ERROR: $ex"
            throw ex
        }
    }

    /**
     * For each transaction of each cluster, scores adding it to every other cluster with deltaAdd
     * and moves it to the best one when that gain is positive.
     */
    def accuracyIterationWork(){
        boolean moved = true
        while (moved){
            moved = false
            clusters.each {clustIdx, Cluster currentCluster ->
                currentCluster.transactions.clone().each {trIdx, Transaction clusterTransaction ->
                    def profitVals = [:]
                    deltaRemove(currentCluster, clusterTransaction)
                    clusters.each {idx, Cluster iteratedCluster ->
                        if(iteratedCluster.clusterId != currentCluster.clusterId){
                            profitVals.put(iteratedCluster.clusterId,deltaAdd(iteratedCluster, clusterTransaction))
                        }
                    }
                    def  maxDeltaProfit = profitVals.max{it.value}
                    if (maxDeltaProfit?.value > 0){
                        currentCluster.removeTransaction(clusterTransaction)
                        clusters.get(maxDeltaProfit.key).addTransaction(clusterTransaction)
                    }
                }
            }
        }
    }

    def currentProfit(){
        def numerator = 0
        def denominator = 0
        clusters.each {
            Cluster cluster = it.value
            // Each cluster adds s / w^r weighted by its size; e.g. one cluster holding a single
            // three-name transaction (s=3, w=3) gives 3 / 3^1.8 ≈ 0.415. Dividing by the total
            // size averages this over all transactions.
            numerator += ((cluster.s / Math.pow(cluster.w,r)) * cluster.transCount)
            denominator += cluster.transCount
        }
        return numerator / denominator
    }

    /**
     * Change in the cluster's term s·n / w^r if the transaction were added, computed without
     * modifying the cluster; w grows by one for each transaction key missing from the cluster's
     * objTypes.
     */
    def deltaAdd(Cluster targetCluster, Transaction transaction){
        def sNew = targetCluster.s + transaction.itemCount
        def wNew = targetCluster.w

        transaction.objects.each {idx,obj ->
            if(!targetCluster.objTypes.containsKey(idx)){
                wNew++
            }
        }

        return ((sNew * (targetCluster.transCount + 1)) / Math.pow(wNew,r)) - ((targetCluster.s * targetCluster.transCount) / Math.pow(targetCluster.w,r))
    }

    /**
     * Same computation for taking the transaction out: s drops by itemCount, n by one, and w by
     * one per cluster key that only this transaction holds.
     */
    def deltaRemove(Cluster targetCluster, Transaction transaction){
        def sNew = targetCluster.s - transaction.itemCount
        def wNew = targetCluster.w

        targetCluster.objTypes.each {idx,count ->
            if(transaction.objects.containsKey(idx) && count == 1){
                wNew--
            }
        }
        return ((sNew * (targetCluster.transCount - 1)) / Math.pow(wNew,r)) - ((targetCluster.s * targetCluster.transCount) / Math.pow(targetCluster.w,r))
    }

    def readTransaction(line = 0){
        def result = dataBase.selectFrom(TBL_TRANSACTIONS,'objects',1,line)
        def rawObjects = result.getString('objects').split(',')
        result.statement.close()
        def resObjects = [:]

        // map every object to its index in the shared list of object types
        rawObjects.each {
            // Unseen names are appended, so keys depend on read order: red,blue,green then
            // red,blue,yellow give {0:red,1:blue,2:green} and {0:red,1:blue,3:yellow}. A name
            // repeated in one row collapses to one key.
            if(! objectTypes.contains(it)){
                objectTypes.add(it)
            }
            resObjects.put(objectTypes.indexOf(it),it)
        }

        return resObjects
    }
}

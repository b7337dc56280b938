/*
 * Holds a map of objects under a transaction id, and can turn it into a list, an entry count or a
 * string.
 */
package biz.zaltetra.test.clust

class Transaction {


    def objects = [:]
    def id


    Transaction(id, def objects) {
        this.objects = objects
        this.id = id
    }


    /**
     * Each map entry becomes a small map with keys id and value, in the map's iteration order.
     */
    def toJson() {
        def jsonized = []
        objects.each {
            jsonized.add([id: it.key, value: it.value])
        }
        return jsonized
    }

    def getItemCount() {
        return objects.size()
    }

    @Override
    String toString() {
        return objects.toString()
    }

}

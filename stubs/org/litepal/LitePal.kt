// Stand-in for LitePal (not on Maven Central): the calls the project makes, on tables kept in memory.
package org.litepal

object LitePal {
    private val tables = HashMap<Class<*>, MutableList<LitePalSupport>>()

    @Synchronized
    fun deleteAll(modelClass: Class<*>): Int = tables.remove(modelClass)?.size ?: 0

    @Synchronized
    fun <T : LitePalSupport> saveAll(collection: Collection<T>): Boolean {
        collection.forEach { tables.getOrPut(it.javaClass) { mutableListOf() } += it }
        return true
    }

    /**
     * Returns saved objects; LitePal builds new copies from rows.
     */
    @Synchronized
    fun <T> findAll(modelClass: Class<T>): List<T> = tables[modelClass].orEmpty().map(modelClass::cast)
}

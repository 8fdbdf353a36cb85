/*
 * Gives each FeedItemType name a stable integer index from 0 to count - 1 and answers lookups by
 * name.
 */
package adapters

import app.common.IncidentTags

/**
 * Index of template id's for Feed Item Types
 */
object TemplateIdIndex {
    private val indexByTemplateId: HashMap<String, Int>
    val count: Int

    init {
        // toSet keeps first-seen order, so indices follow the enum's declaration order.
        val templateIds: List<String> =
            ArrayList(IncidentTags.FeedItemType.values().map { it.name }.toSet())
        indexByTemplateId = HashMap()
        count = templateIds.size
        for (i in 0 until count) {
            indexByTemplateId[templateIds[i]] = i
        }
    }

    /**
     * Returns null for a name that is not a FeedItemType.
     */
    fun indexOf(templateId: String): Int? {
        return indexByTemplateId[templateId]
    }
}

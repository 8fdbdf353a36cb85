/*
 * Holds one suggestion's data, which can be changed only inside the class. toString returns the
 * slug, which ArrayAdapter uses as default row text.
 */
package adapters

class AutoCompleteItem(slug: String, firstName: String?, lastName: String?, itemType: AutoCompleteItemType?, onCall: String?) {

    var slug: String = slug
        private set
    var firstName: String? = firstName
        private set
    var lastName: String? = lastName
        private set
    var itemType: AutoCompleteItemType? = itemType
        private set
    var onCall: String? = onCall
        private set

    override fun toString(): String {
        return slug
    }
}

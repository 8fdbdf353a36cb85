/*
 * Holds an agenda event's name and description, assignable only within the class.
 */
package adapters

class AgendaEventData {

    var name: String? = null
        private set
    var description: String? = null
        private set

}

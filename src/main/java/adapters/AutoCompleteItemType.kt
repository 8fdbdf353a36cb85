/*
 * Kinds of suggestion row. Item kinds carry the trigger prefix used when filtering, and header
 * kinds carry title text.
 */
package adapters

enum class AutoCompleteItemType(val label: String) {
    MENTION_PERSON("@"),
    MENTION_PERSON_HEADER("Mention a Person"),
    MENTION_TEAM("@@"),
    MENTION_TEAM_HEADER("Mention a Team"),
    TAG("#"),
    TAG_HEADER("Add a Tag"),
    PAGE_PERSON("!"),
    PAGE_PERSON_HEADER("Page a Person"),
    PAGE_TEAM("!!"),
    PAGE_TEAM_HEADER("Page a Team");

    companion object
}

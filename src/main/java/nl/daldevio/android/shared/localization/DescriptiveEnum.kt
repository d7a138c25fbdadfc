package nl.daldevio.android.shared.localization

/**
 * An enum whose entries are described to the user by string and drawable resources.
 * Entries without an explanation or icon answer null.
 */
interface DescriptiveEnum {
    /**
     * Nullable too: an entry may have no description at all.
     */
    fun descriptionResource(): Int?

    fun explanationResource(): Int? = null

    fun iconResource(): Int? = null
}

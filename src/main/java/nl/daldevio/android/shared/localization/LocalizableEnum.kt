package nl.daldevio.android.shared.localization

import nl.daldevio.android.shared.context.AppContext

/**
 * An enum whose entries have a name for the user in the app's string resources.
 */
interface LocalizableEnum {
    val nameResource: Int

    /**
     * Looked up on every read, so it follows the context's current configuration.
     */
    val localizedName: String
        get() = AppContext.appContext.getString(nameResource)
}

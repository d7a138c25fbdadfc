package nl.daldevio.android.networking.json

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

object HttpObjectMapper : ObjectMapper() {

    init {
        // The Kotlin module lets Jackson work with Kotlin classes, such as their constructors and default
        // parameter values.
        registerKotlinModule()

        // Response fields with no matching property are ignored, so new server fields don't break
        // parsing.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

        // Unknown enum values fall back to the enum's default value.
        enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)
    }
}

package com.renvovel.core.net

import kotlinx.serialization.json.Json

/** Json shared by the API client and the entitlement cache: unknown keys are ignored, defaults kept. */
val felsJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

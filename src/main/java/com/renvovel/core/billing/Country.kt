/*
 * Serializable country record; unless set, sortOrder is 100, flag is null and enabled is false.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class Country(
    val code: String,
    val nameRu: String,
    val nameEn: String,
    val sortOrder: Int = 100,
    val flag: String? = null,
    val enabled: Boolean = false
)

/*
 * Exception holding an HTTP status and body text, which are joined in its message.
 */
package com.renvovel.core.net

class FelsApiException(
    val status: Int,
    val bodyText: String,
) : RuntimeException("HTTP $status: $bodyText")

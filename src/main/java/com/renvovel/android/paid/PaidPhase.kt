/*
 * Phases of the paid flow; PaidController starts in CHECKING.
 */
package com.renvovel.android.paid

enum class PaidPhase { CHECKING, PAYWALL, PAYMENT, ACTIVE }

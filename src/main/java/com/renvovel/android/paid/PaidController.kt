package com.renvovel.android.paid

/**
 * File-private, so other PaidController files cannot reference this constant.
 */
private const val TAG = "PaidController"

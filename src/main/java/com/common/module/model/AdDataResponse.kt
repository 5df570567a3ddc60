package com.common.module.model

/**
 * The ad server's answer. changeStatus is present when a promoted app is to be shown.
 */
data class AdDataResponse(
    val changeStatus: ChangeStatus? = null
) {
    data class ChangeStatus(
        val appLogo: String? = null,
        val description: String? = null,
        val buttonText: String? = null,
        val playStoreUrl: String? = null
    )
}

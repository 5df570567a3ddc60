/*
 * Holds one ad unit code per ad format, each empty by default.
 */
package com.sm.enablespeaker.datalayers.models

data class AdCodeModel(
    var adtype: String = "",
    var appopen: String = "",
    var banner: String = "",
    var interstitial: String = "",
    var native: String = "",
    var rectbanner: String = "",
)

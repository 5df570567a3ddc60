package com.sm.enablespeaker.datalayers.models

/**
 * One how-to-use page: a drawable resource, a title and a message.
 */
data class InfoModel(
    val image: Int,
    val title: String,
    val message: String
)

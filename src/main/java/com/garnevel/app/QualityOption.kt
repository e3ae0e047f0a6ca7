package com.garnevel.app

/** One selectable quality row. */
data class QualityOption(
    val id: String,
    val label: String,
    val tag: String?,
    val audio: Boolean,
    val height: Int?,
)

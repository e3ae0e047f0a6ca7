/*
 * Three filter choices, each holding a fixed label string.
 */
package com.garnevel.app

enum class Filter(val label: String) { ALL("All"), VIDEO("Videos"), AUDIO("Audio") }

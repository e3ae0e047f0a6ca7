/*
 * Lookup states: idle, loading, ready with info and a nullable thumbnail, or an error message.
 */
package com.garnevel.app

import android.graphics.Bitmap

sealed interface LookupState {
    data object Idle : LookupState
    data object Loading : LookupState
    data class Ready(val info: MediaInfo, val thumb: Bitmap?) : LookupState
    data class Error(val message: String) : LookupState
}

/*
 * Wraps a dismiss callback and its three arguments as a no-argument function, so it fits where a
 * plain () -> Unit is expected.
 */
package com.garnevel.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Calls the update dialog's dismiss function with the captured values. */
class DismissUpdateDialog(
    private val prefs: SharedPreferences,
    private val update: AppRelease,
    private val showState: MutableState<Boolean>,
    private val dismiss: (SharedPreferences, AppRelease, MutableState<Boolean>) -> Unit,
) : () -> Unit {
    /**
     * Each call forwards the same captured prefs, release and state.
     */
    override fun invoke() {
        dismiss(prefs, update, showState)
    }
}

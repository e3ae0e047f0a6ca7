/*
 * Starts Updater.run on the main dispatcher, skipping the dispatch when the caller is already on
 * the main thread.
 */
package com.garnevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Launch the inline updater from a coroutine. */
fun runUpdate(ctx: Context, r: AppRelease) {
    // GlobalScope outlives the caller, and passing applicationContext keeps the job from holding
    // the caller's Context.
    GlobalScope.launch(Dispatchers.Main.immediate) {
        Updater.run(ctx.applicationContext, r)
    }
}

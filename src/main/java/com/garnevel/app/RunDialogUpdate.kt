/*
 * Starts Updater.run in GlobalScope on the IO dispatcher, unlike runUpdate, which uses the main
 * dispatcher.
 */
package com.garnevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Update trigger for dialog buttons. */
fun runDialogUpdate(ctx: Context, update: AppRelease) {
    // Returns at once, and the update keeps running after the dialog is gone.
    GlobalScope.launch(Dispatchers.IO) { Updater.run(ctx.applicationContext, update) }
}

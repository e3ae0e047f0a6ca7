package com.garnevel.app

/**
 * Lifecycle of the app self-update.
 */
sealed interface UpdateState {
    /** Nothing to do. */
    data object Idle : UpdateState
    /** An update is being prepared. */
    data object Preparing : UpdateState
    /** The update can't be installed without a permission. */
    data object NeedsPermission : UpdateState
    /** An update is ready to install. */
    data object ReadyToInstall : UpdateState
    /** Downloading the update; [progress] is null if unknown. */
    data class Downloading(val progress: Float?, val bytes: Long, val isPatch: Boolean) : UpdateState
    /** A check or download failed. */
    data class Failed(val message: String) : UpdateState
}

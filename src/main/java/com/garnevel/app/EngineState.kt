/*
 * Closed set of states: Updating and Ready carry a nullable version, and Failed carries a message.
 */
package com.garnevel.app

sealed interface EngineState {
    data object Starting : EngineState
    data class Updating(val version: String?) : EngineState
    data class Ready(val version: String?) : EngineState
    data class Failed(val message: String) : EngineState
}

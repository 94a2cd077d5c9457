/*
 * Couples a display name with a ConnectionTarget; equality compares both fields.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.ConnectionTarget

data class SelectedDevice(val name: String, val target: ConnectionTarget)

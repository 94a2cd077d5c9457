/*
 * Enumerates six transfer phases; their declaration order fixes each ordinal and compareTo result.
 */
package com.fenlefen.minedrop.ui

enum class TransferPhase {
  SELECTION,
  PREPARING,
  SENDING,
  PAUSING,
  PAUSED,
  COMPLETE,
}

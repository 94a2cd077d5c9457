/*
 * Closed set of four photo access states, usable exhaustively in when expressions.
 */
package com.fenlefen.minedrop.ui

enum class PhotoAccess { NOT_REQUESTED, ALLOWED, LIMITED, DENIED }

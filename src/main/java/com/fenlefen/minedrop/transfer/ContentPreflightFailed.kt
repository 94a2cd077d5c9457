/*
 * Exception carrying the list of unavailable content items it reports.
 */
package com.fenlefen.minedrop.transfer

class ContentPreflightFailed(val unavailable: List<UnavailableContent>) :
    Exception("selected content is no longer available")

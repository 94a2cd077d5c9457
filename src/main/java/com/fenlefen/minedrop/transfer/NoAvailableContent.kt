package com.fenlefen.minedrop.transfer

/** Sending cannot start because every selected source is unavailable. */
public class NoAvailableContent(public val unavailable: List<UnavailableContent>) :
    Exception("selected content is unavailable")

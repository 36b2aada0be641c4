package com.pelnenix.bearing.client.navigation.access

/**
 * Thrown where a link was handled without an intent to start (a PDF opened in the app).
 */
class NullIntentException : Exception()

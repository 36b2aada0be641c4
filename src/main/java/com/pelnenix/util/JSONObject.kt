/*
 * Lazily pairs each JSONObject key with its value; keys() is requested again on each iteration, so
 * the sequence can be walked more than once.
 */
package com.pelnenix.util

import org.json.JSONObject

fun JSONObject.asSequence() = Sequence { keys() }.map { it to get(it) }

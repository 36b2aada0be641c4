package com.pelnenix.util

import android.util.Log

/** Build-wide debug switches. */
object DebugConstants {
    /** The lowest android.util.Log priority that CCLogger writes. */
    const val LOG_LEVEL: Int = Log.DEBUG
}

package com.pelnenix.util

import android.util.Log

/** Build-wide debug switches. */
object DebugConstants {
    /** The lowest android.util.Log priority that CCLogger writes. */
    const val LOG_LEVEL: Int = Log.DEBUG
}

/** The default log tag, for CCLogger's calls that name none. */
object CCLoggerTag : () -> String {
    override fun invoke(): String = "Bearing"
}

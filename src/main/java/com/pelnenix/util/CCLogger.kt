/*
 * Filters Android log output by DebugConstants.LOG_LEVEL and builds tags from a class or class
 * name plus a method, joined as "Class:method". Each call compares that level with the Log
 * priority of its own kind. With LOG_LEVEL set to Log.WARN (5), the debug calls (3) stay silent
 * while the warn and error calls print. The overloads that take an exception can also pass it,
 * with its names and comment, to ErrorTracker through sendToNewRelic before the line is logged.
 */
package com.pelnenix.util

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

object CCLogger {

    /** The default log tag, for the calls that name none. */
    private val tag = "Bearing"
    /**
     * Returns null when clazz is null; otherwise it uses simpleName, so a nested class is tagged
     * without its outer class.
     */
    @JvmStatic fun buildTag(clazz: Class<*>?, method: String?): String? = if (clazz == null) null else buildTag(clazz.simpleName, method)

    /**
     * Either part may be null: ("Foo", "bar") gives "Foo:bar", (null, "bar") gives "bar", and
     * (null, null) gives an empty tag.
     */
    private fun buildTag(className: String?, method: String?): String = StringBuilder().apply {
        if (className != null) {
            append(className)
            append(":")
        }
        if (method != null) {
            append(method)
        }
    }.toString()
    @JvmStatic fun log(message: String?) {
        // Log.DEBUG is 3, so this prints only when LOG_LEVEL is Log.VERBOSE (2) or Log.DEBUG.
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message ?: "")
        }
    }
    @JvmStatic fun log(tag: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message ?: "")
        }
    }

    @JvmStatic fun verbose(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.VERBOSE) {
            Log.v(buildTag(className, method), comment ?: "")
        }
    }
    @JvmStatic fun log(clazz: Class<*>?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(buildTag(clazz, method), comment ?: " ")
        }
    }
    @JvmStatic fun log(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(buildTag(className, method), comment ?: "")
        }
    }
    @JvmStatic fun warn(message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(tag, message ?: "")
        }
    }
    /**
     * The given tag is appended to the default one, so "Net" is logged under "Bearing:Net".
     */
    @JvmStatic fun warn(tag: String, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w("${this.tag}:$tag", message ?: "")
        }
    }
    @JvmStatic fun warn(clazz: Class<*>?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(buildTag(clazz, method), comment ?: "")
        }
    }
    @JvmStatic fun warn(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(buildTag(className, method), comment ?: "")
        }
    }
    @JvmStatic
    @JvmOverloads
    fun warn(className: String?, method: String, comment: String, exception: Exception?, sendToNewRelic: Boolean = true) {
        // A null className drops the whole call, including the report to ErrorTracker.
        if (DebugConstants.LOG_LEVEL <= Log.WARN && className != null) {
            if (exception != null && sendToNewRelic) {
                sendToNewRelic(className, method, comment, exception)
            }
            Log.w(buildTag(className, method), comment, exception)
        }
    }
    @JvmStatic fun error(message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, message ?: "")
        }
    }
    @JvmStatic fun error(tag: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e("${this.tag}:$tag", message ?: "")
        }
    }
    @JvmStatic fun error(clazz: Class<*>?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(buildTag(clazz, method), comment ?: "")
        }
    }
    @JvmStatic fun error(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            className ?: return
            Log.e(buildTag(className, method), comment ?: "")
        }
    }
    @JvmStatic
    @JvmOverloads
    fun error(className: String?, method: String, comment: String, exception: Exception?, sendToNewRelic: Boolean = true) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            // Unlike the matching warn, this reports the exception even when className is null;
            // only the local log line needs a class name.
            if (exception != null && sendToNewRelic) {
                sendToNewRelic(className, method, comment, exception)
            }
            if (className != null) {
                Log.e(buildTag(className, method), comment, exception)
            }
        }
    }

    /**
     * The "build version" attribute is always the literal "release", whatever the build, and
     * className may go in as null.
     */
    private fun sendToNewRelic(className: String?, method: String, comment: String, exception: Exception) {
        val attributes = HashMap<String, Any?>().apply {
            put("build version", "release")
            put("className", className)
            put("method", method)
            put("comment", comment)
        }
        ErrorTracker.logSilentException(exception, attributes)
    }

    /**
     * Renders the full stack trace into one string and logs it at error level under the default
     * tag, so it is silent when LOG_LEVEL is above Log.ERROR.
     */
    @JvmStatic fun trace(t: Throwable) {
        val stringWriter = StringWriter()
        val pw = PrintWriter(stringWriter, true)
        t.printStackTrace(pw)
        pw.flush()
        stringWriter.flush()
        error(stringWriter.toString())
    }
}

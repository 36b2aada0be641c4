// Stand-in for the core analytics service client com.cvent.analytics, which can't be had: it keeps
// the base properties and a session id, and POSTs each fact as one JSON object
// {name, session_id, timestamp, base, properties} to the configured baseUrl.
package com.cvent.analytics

import android.app.Application
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

/**
 * With allowPublishing false, no fact leaves: the POST to baseUrl is this stand-in's one way out.
 */
data class CoreAnalyticsConfig(val baseUrl: String, val allowPublishing: Boolean)

open class CoreAnalyticsFact(val name: String, val properties: Map<String, *>)

fun toProp(name: String, value: Any?): Pair<String, Any?> = name to value

object CoreAnalyticsAPI {
    private const val TAG = "CoreAnalyticsAPI"
    // Serialises property values (data classes by their fields); null fields are left out.
    private val gson = Gson()
    private val sender = Executors.newSingleThreadExecutor()
    private var config: CoreAnalyticsConfig? = null
    private var baseProperties = JsonObject()
    private var sessionId = UUID.randomUUID().toString()

    @Synchronized
    fun initialize(application: Application, config: CoreAnalyticsConfig, baseConfig: Any) {
        this.config = config
        baseProperties = gson.toJsonTree(baseConfig).asJsonObject
    }

    @Synchronized
    fun modifyBaseProperties(properties: Map<String, Any?>) {
        properties.forEach { (key, value) -> baseProperties.add(key, gson.toJsonTree(value)) }
    }

    @Synchronized
    fun regenerateSessionId(context: Context) {
        sessionId = UUID.randomUUID().toString()
    }

    /**
     * Facts tracked before initialize, or without allowPublishing, are dropped.
     */
    @Synchronized
    fun trackFact(fact: CoreAnalyticsFact) {
        val url = config?.takeIf { it.allowPublishing }?.baseUrl ?: return
        val body = JsonObject().apply {
            addProperty("name", fact.name)
            addProperty("session_id", sessionId)
            addProperty("timestamp", System.currentTimeMillis())
            add("base", baseProperties.deepCopy())
            add("properties", gson.toJsonTree(fact.properties))
        }.toString()
        sender.execute { post(url, body) }
    }

    private fun post(url: String, body: String) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                if (connection.responseCode !in 200..299) {
                    Log.w(TAG, "fact refused by $url: ${connection.responseCode}")
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "fact not sent to $url", e)
        }
    }
}

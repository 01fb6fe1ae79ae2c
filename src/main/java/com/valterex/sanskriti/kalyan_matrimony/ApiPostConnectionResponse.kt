package com.valterex.sanskriti.kalyan_matrimony

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts a JSON request to the chat service and returns its JSON answer. The system property
 * chatservice.url, when set, replaces the service's origin, so a run can point it at another host.
 */
class ApiPostConnectionResponse {

    fun getJsonResponse(baseUrl: String, apiPath: String, request: JSONObject?): JsonNode {
        var url = baseUrl + apiPath
        val origin = System.getProperty("chatservice.url")
        if (origin != null) {
            // Only that exact origin is swapped; the path is kept, and URLs on other hosts pass
            // unchanged.
            url = url.replace("https://v2.chatservice.example", origin)
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // A null request sends the text "null", because Kotlin's toString on null gives that.
            // The body is UTF-8.
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            // For an error status, inputStream throws an IOException, which reaches the caller.
            return connection.inputStream.use { ObjectMapper().readTree(it) }
        } finally {
            // Runs whether reading succeeded or threw.
            connection.disconnect()
        }
    }
}

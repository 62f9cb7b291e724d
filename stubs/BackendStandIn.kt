// Stand-in for the library's backend server, which can't be had here: a small HTTP server on the
// loopback port it is given (0 picks a free one). POST /crash-logs keeps each crash log it
// parses; POST /analyze refuses an empty merchant key, otherwise decides the analysis from the
// request's signals by a few plain rules. Tests and the example read what it received.
package com.elvalio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val simsByDevice = ConcurrentHashMap<String, String>()
    val crashLogs = CopyOnWriteArrayList<JSONObject>()
    val analyses = CopyOnWriteArrayList<JSONObject>()
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/crash-logs") { exchange ->
            respond(exchange) { log ->
                crashLogs.add(log)
                200 to JSONObject().put("received", crashLogs.size)
            }
        }
        server.createContext("/analyze") { exchange -> respond(exchange, ::analyze) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun analyze(request: JSONObject): Pair<Int, JSONObject> {
        if (request.optString("merchantKey").isEmpty())
            return 401 to JSONObject().put("error", "Unknown merchant key")
        analyses.add(request)
        val checks = request.getJSONObject("checks")
        // A SIM swap: this device's SIM identifiers differ from those it sent the last time
        val sims = checks.optJSONArray("simSwapDetection")?.toString()
        val device = if (request.isNull("deviceId")) request.optString("appPackage") else request.getString("deviceId")
        val simSwap = sims != null && simsByDevice.put(device, sims).let { it != null && it != sims }
        val blocked = checks.optBoolean("vpn") || request.getJSONObject("biometric").optBoolean("isChanged") || simSwap
        return 200 to JSONObject().put("activityId", UUID.randomUUID().toString())
            .put("isBlocked", blocked).put("simSwap", simSwap)
    }

    private fun respond(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        val (status, answer) = try {
            handle(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString())
        }
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

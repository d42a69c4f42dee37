// Stand-in for Google's Drive and Sheets servers (they can't be reached here): a local HTTP server
// that the real Drive v3 and Sheets v4 clients talk to once the system property
// googleapis.rootUrl is set to its rootUrl. It serves files.list (the `name contains`,
// `modifiedTime >` and `mimeType =` terms, and the fields asked for) and spreadsheets.values.get
// for range A:A, from the files of a folder: the file's name is the spreadsheet's name, its lines
// the rows of column A and its last-modified time the modifiedTime. Requests need a bearer token.
package com.sybera.integritybytes.mobile.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class DriveSheetsServer(private val folder: File) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/drive/v3/files") { exchange -> answer(exchange) { listFiles(query(exchange)) } }
        createContext("/v4/spreadsheets/") { exchange -> answer(exchange) { values(exchange.requestURI.path) } }
        start()
    }

    val rootUrl = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun sheets() = folder.listFiles().orEmpty().filter { it.isFile }

    private fun id(sheet: File) = UUID.nameUUIDFromBytes(sheet.name.toByteArray()).toString()

    private fun listFiles(parameters: Map<String, String>): Any {
        val terms = TERM.findAll(parameters["q"].orEmpty()).map { it.destructured }.toList()
        val files = sheets().filter { sheet ->
            terms.all { (field, operator, value) ->
                when ("$field $operator") {
                    "name contains" -> sheet.name.contains(value)
                    "modifiedTime >" -> sheet.lastModified() > OffsetDateTime.parse(value, TIME).toInstant().toEpochMilli()
                    "mimeType =" -> value == SPREADSHEET
                    else -> throw IllegalArgumentException("Unsupported query term: $field $operator")
                }
            }
        }
        val fields = FIELDS.find(parameters["fields"].orEmpty())?.groupValues?.get(1)?.split(',')?.map { it.trim() }
        return mapOf("files" to files.map { sheet ->
            mapOf(
                "id" to id(sheet),
                "name" to sheet.name,
                "mimeType" to SPREADSHEET,
                "modifiedTime" to Instant.ofEpochMilli(sheet.lastModified()).toString()
            ).filterKeys { fields == null || it in fields }
        })
    }

    private fun values(path: String): Any? {
        val (spreadsheetId, range) = path.removePrefix("/v4/spreadsheets/").split("/values/")
        require(range == "A:A") { "Only column A is served: $range" }
        val sheet = sheets().firstOrNull { id(it) == spreadsheetId } ?: return null
        // Like Sheets, trailing empty rows are left out and an empty row has no cells.
        val rows = sheet.readLines().dropLastWhile { it.isBlank() }.map { if (it.isBlank()) emptyList() else listOf(it) }
        return mapOf("range" to "Sheet1!A1:A${rows.size}", "majorDimension" to "ROWS")
            .plus(if (rows.isEmpty()) emptyMap() else mapOf("values" to rows))
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun answer(exchange: HttpExchange, body: () -> Any?) {
        val (status, json) = try {
            if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
                failure(401, "Request is missing a bearer token.")
            } else {
                body()?.let { 200 to it } ?: failure(404, "Requested entity was not found.")
            }
        } catch (e: IllegalArgumentException) {
            failure(400, e.message)
        }
        val bytes = Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun failure(code: Int, message: String?) =
        code to mapOf("error" to mapOf("code" to code, "message" to message))

    companion object {
        private const val SPREADSHEET = "application/vnd.google-apps.spreadsheet"
        private val TERM = Regex("""(\w+) (contains|>|=) '([^']*)'""")
        private val FIELDS = Regex("""files\(([^)]*)\)""")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXX")
    }
}

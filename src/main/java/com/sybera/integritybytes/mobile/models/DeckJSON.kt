package com.sybera.integritybytes.mobile.models

/**
 * JSON format of a single deck
 */

data class DeckJSON(val title: String, val phrases: List<String>) {

}

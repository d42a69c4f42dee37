/*
 * Carries a round's phrases, each paired with a Boolean, plus a separate count of correct phrases.
 */
package com.sybera.integritybytes.mobile.game

data class ScoreSheet(
    val answeredPhrases: List<Pair<String, Boolean>>,
    val correctPhrasesCount: Int
)

/*
 * The two modes GameActivity reacts to: restart play or show scores.
 */
package com.sybera.integritybytes.mobile.game.ui

enum class GameMode {
    GAME,
    SCORE_CARD
}

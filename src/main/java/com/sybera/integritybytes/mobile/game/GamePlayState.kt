/*
 * Lists six game-play phases; no transitions between them are defined here.
 */
package com.sybera.integritybytes.mobile.game

enum class GamePlayState {
    PLACE_ON_FOREHEAD,
    STARTING,
    GAME_STARTED,
    TRANSITIONING_CARD,
    ACCEPTING_CARD,
    ENDED
}

package com.sybera.integritybytes.mobile.models

/*
0 -> in-game
1 -> Google Sheet
2 -> created by user
*/
enum class DeckOrigin {
    /**
     * Ordinals are stored as Deck.origin, so the order must stay fixed.
     */
    IN_GAME,
    GOOGLE_SHEET,
    CREATED_BY_USER
}

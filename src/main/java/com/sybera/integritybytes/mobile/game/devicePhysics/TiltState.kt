/*
 * Tilt outcomes of the device; UNKNOWN covers rolls outside every mapped range.
 */
package com.sybera.integritybytes.mobile.game.devicePhysics

enum class TiltState {
    FOREHEAD,
    PASS,
    CORRECT,
    UNKNOWN
}

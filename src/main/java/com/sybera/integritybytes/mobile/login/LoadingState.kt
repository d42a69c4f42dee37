package com.sybera.integritybytes.mobile.login

/**
 * UNINITIALIZED lasts until startRequest. Then it moves to LOADING, then DONE, unless the request
 * fails.
 */
enum class LoadingState {
    UNINITIALIZED,
    LOADING,
    DONE
}

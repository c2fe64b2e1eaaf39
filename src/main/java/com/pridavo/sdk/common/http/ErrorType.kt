package com.pridavo.sdk.common.http

enum class ErrorType {
    // The response was received but failed a check.
    CHECK,
    // A protocol-level problem, such as a redirect without a target.
    HTTP,
    // The request could not be sent or the response could not be read.
    IO
}

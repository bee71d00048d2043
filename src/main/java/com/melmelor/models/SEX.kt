/*
 * Sex kinds, each mapped to a single-character code.
 */
package com.melmelor.models

enum class SEX(val value: Char) {
    M('M'),
    F('F')
}

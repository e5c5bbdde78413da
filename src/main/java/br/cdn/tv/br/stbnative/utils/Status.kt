/*
 * The outcome kind of a Resource: success or error.
 */
package br.cdn.tv.br.stbnative.utils

enum class Status {
    SUCCESS,
    ERROR
}

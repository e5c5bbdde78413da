/*
 * Keys for Config. Each constant's name is looked up as a key in the properties file.
 */
package br.cdn.tv.br.stbnative.utils.config

enum class PropertiesEnum {
    BASE_URL
}

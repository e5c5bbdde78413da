/*
 * Reads the settings from the bundled properties resource each time an instance is built. get
 * returns the value stored under the enum constant's name, so the key must exist in the file.
 */
package br.cdn.tv.br.stbnative.utils.config

import android.content.Context
import br.cdn.tv.br.stbnative.R
import java.util.Properties

/**
 * The app's settings, shipped as res/raw/config.properties.
 */
class Config(context: Context) {
    private val properties = Properties().apply {
        context.resources.openRawResource(R.raw.config).use { load(it) }
    }

    fun get(key: PropertiesEnum): String = properties.getProperty(key.name)
}

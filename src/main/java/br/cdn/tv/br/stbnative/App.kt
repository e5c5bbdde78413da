/*
 * Application class; the annotation makes Hilt generate its base class and the app's dependency
 * injection graph.
 */
package br.cdn.tv.br.stbnative

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class App : Hilt_App()

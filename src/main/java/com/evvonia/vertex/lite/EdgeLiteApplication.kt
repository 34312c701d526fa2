/*
 * Declares the app's Application subclass, adding no behavior of its own.
 */
package com.evvonia.vertex.lite

import android.app.Application

class EdgeLiteApplication : Application()

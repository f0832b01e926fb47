/*
 * A bare Application subclass that adds no state or startup behaviour.
 */
package com.example

import android.app.Application

class TurboTetherApp : Application()

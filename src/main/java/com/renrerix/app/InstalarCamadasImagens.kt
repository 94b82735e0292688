/*
 * Adds marker images to the map style, then redraws the current state.
 */
package com.renrerix.app

import android.graphics.Bitmap

fun instalarCamadasImagens(activity: MapActivity, pin: Bitmap?, seta: Bitmap?, audi: Bitmap?) {
    // With no style loaded nothing is added; a null pin is skipped, while missing vehicle images
    // fall back to 96-pixel emoji bitmaps.
    activity.estilo?.let { s -> pin?.let { s.addImage("pin", it) }; s.addImage("veic-seta", seta ?: activity.emojiBmp("➤", 96)); s.addImage("veic-audi", audi ?: activity.emojiBmp("🚗", 96)) }
    activity.redesenharEstado()
}

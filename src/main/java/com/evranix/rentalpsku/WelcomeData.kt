/*
 * Bundles the settings for a welcome display (texts, style, colors, timing, animations and image
 * URLs) into one immutable value that can go through Java serialization as a single object.
 */
package com.evranix.rentalpsku

import java.io.Serializable

/**
 * Every property has a default, so WelcomeData() or a call naming only some fields still yields a
 * complete instance, and copy() can change single settings.
 */
data class WelcomeData(
    val title: String = "SELAMAT DATANG",
    val subtitle: String = "",
    val message: String = "",
    val footer: String = "",
    val style: String = "3d",
    val primaryColor: String = "#00F0FF",
    val secondaryColor: String = "#FF007F",
    val bgColor: String = "#F5060814",
        val duration: String = "5s",
        val imageUrl: String = "",
        val anim: String = "rise",
        val imageAnim: String = "pulse",
        val bgImageUrl: String = "",
        val header: String = "",
        val greeting: String = ""
    ) : Serializable

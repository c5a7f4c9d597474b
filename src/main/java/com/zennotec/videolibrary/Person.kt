/*
 * Holds an immutable name with video and audio mute flags; open for subclassing.
 */
package com.zennotec.videolibrary

open class Person(val name: String, val videoMute: Boolean, val audioMute: Boolean) {
}

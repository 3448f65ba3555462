/*
 * Creates the two notification channels. Display names come from private preferences written by
 * configure(), with fixed English names used when a stored name is missing or blank after
 * trimming. configure() saves the names and then recreates the channels, while ensure() can be
 * called on its own, as the receiver does before each display.
 */
package com.veltevan.mtsg.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Owns the Android notification channels. Channel names are configurable and fall back to
 * built-in defaults when unset or blank.
 */
internal object NotificationChannels {
    const val GAMEPLAY_REMINDERS = "gameplay_reminders"
    const val EVENTS_AND_OFFERS = "events_and_offers"
    private const val PreferencesName = "notification_localization"
    private const val GameplayNameKey = "gameplay_channel_name"
    private const val EventsNameKey = "events_channel_name"

    fun configure(
        context: Context,
        gameplayChannelName: String,
        eventsChannelName: String,
    ) {
        // Names are saved before ensure() runs so that it reads the new values; apply() updates
        // the in-memory preferences at once even though the disk write is asynchronous.
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(GameplayNameKey, gameplayChannelName)
            .putString(EventsNameKey, eventsChannelName)
            .apply()
        ensure(context)
    }

    fun ensure(context: Context) {
        // Notification channels exist only from API 26, so older devices skip all of this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
        // Example: a stored "   " trims to empty, so the default name is used.
        val gameplayName = preferences
            .getString(GameplayNameKey, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "Game progress reminders"
        val eventsName = preferences
            .getString(EventsNameKey, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "Events and offers"
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists updates its name, so repeated calls pick up
        // renamed channels.
        manager.createNotificationChannel(
            NotificationChannel(
                GAMEPLAY_REMINDERS,
                gameplayName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // Event and offer notifications get lower importance than gameplay reminders.
        manager.createNotificationChannel(
            NotificationChannel(
                EVENTS_AND_OFFERS,
                eventsName,
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }
}

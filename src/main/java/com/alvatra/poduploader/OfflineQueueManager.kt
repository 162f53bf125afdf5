/*
 * Keeps a first-in, first-out queue of pending PODs as one JSON list in private SharedPreferences.
 * Each write decodes the whole list, changes it in memory and stores it back.
 */
package com.alvatra.poduploader

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object OfflineQueueManager {
    private const val PREF_NAME = "px_offline_prefs"
    private const val QUEUE_KEY = "px_queued_pods"

    fun saveToQueue(context: Context, pod: QueuedPod) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val list = getQueue(context).toMutableList()
        list.add(pod)
        val json = Gson().toJson(list)
        // Apply updates the in-memory preferences at once, so the next getQueue sees the new list.
        prefs.edit().putString(QUEUE_KEY, json).apply()
    }

    fun getQueue(context: Context): List<QueuedPod> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key means nothing was queued, so the queue is empty.
        val json = prefs.getString(QUEUE_KEY, null) ?: return emptyList()
        val type = object : TypeToken<List<QueuedPod>>() {}.type
        return Gson().fromJson(json, type) ?: emptyList()
    }

    fun removeFirst(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val list = getQueue(context).toMutableList()
        if (list.isNotEmpty()) {
            // Index 0 is the oldest entry, because saveToQueue appends at the end.
            list.removeAt(0)
            val json = Gson().toJson(list)
            prefs.edit().putString(QUEUE_KEY, json).apply()
        }
    }
}

package com.pelnenix.bearing.client.eventguide.guide.util

import androidx.core.content.edit
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.getEventSharedPreferences
import java.security.SecureRandom

/**
 * Use this object to randomize access to the given items displayed in a featured card in the guide screen
 */
object ItemsRandomizer {
    /**
     * Use this method when you want to randomly display featured items in a the guide screen.
     * Items shown before are only used once the others run out; then the remembered ids start over.
     *
     * @param sort     **careful** if true, the list is sorted after being randomized
     */
    fun <T> randomize(items: MutableList<T>, size: Int, sort: Boolean): List<T>
            where T : Identifiable, T : Comparable<T> {
        // An empty list goes back unchanged and preferences are left alone.
        if (items.isEmpty()) {
            return items
        }
        val context = ApplicationDelegate.getContext()
        val sharedPreferences = context.getEventSharedPreferences()
        // Remembered ids are stored under the item's simple class name, so each entity type has
        // its own history.
        val entityName = items[0]::class.java.simpleName
        val cachedOids = HashSet(sharedPreferences.getStringSet(entityName, null)
            ?: emptySet())

        // Items shown before are set aside and used only after every unseen item has been picked.
        val featuredToKeep = items
            .filter { item ->
                cachedOids.contains(item.id)
            }.shuffled(SecureRandom())

        // This changes the caller's list, which is left holding only unseen items in shuffled
        // order.
        items.removeAll(featuredToKeep)
        items.shuffle(SecureRandom())

        val featuredToReturn = mutableListOf<T>()
        val featuredToCache = mutableSetOf<String>()

        var wipePreviousFeatured = false
        if (size > 0) {
            for (index in 0 until size) {
                if (index < items.size) {
                    val featured = items[index]
                    featuredToReturn.add(featured)
                    featuredToCache.add(featured.id)
                    continue
                }
                // For example, with 2 unseen items, 3 seen ones and size 4, indexes 2 and 3 take
                // seen items and set the wipe flag.
                if (index - items.size < featuredToKeep.size) {
                    val featured = featuredToKeep[index - items.size]
                    featuredToReturn.add(featured)
                    featuredToCache.add(featured.id)
                    wipePreviousFeatured = true
                }
            }
        }

        // Once seen items are reused the history starts over from only what is shown now.
        if (wipePreviousFeatured) {
            cachedOids.clear()
        }
        cachedOids.addAll(featuredToCache)

        sharedPreferences.edit { putStringSet(entityName, cachedOids) }

        if (sort) {
            featuredToReturn.sort()
        }
        return featuredToReturn
    }

    interface Identifiable {
        val id: String
    }
}

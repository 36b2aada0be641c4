package com.pelnenix.bearing.client.model

/**
 * An entry of the event's menu and quick links (table "launch_items"): its name and icon, the
 * nx:// or web url it opens and, for a link with user placeholders, its dynamic url.
 */
class LaunchItem : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    /**
     * Empty rather than null when the column is missing.
     */
    val displayName: String
        get() = getAsString("display_name").orEmpty()

    val url: String
        get() = getAsString("url").orEmpty()

    val appUrl: String?
        get() = getAsString("app_url")

    val dynamicUrl: String?
        get() = getAsString("dynamic_url")

    val iconName: String?
        get() = getAsString("icon_name")

    val themedIconName: String?
        get() = getAsString("themed_icon_name")

    /**
     * getAllViewableItems loads every item in position order, then runs one restriction query per
     * item; the filter keeps that order.
     */
    companion object {
        const val TABLE_NAME = "launch_items"

        /**
         * The items in menu order that the user's groups may see.
         */
        @JvmStatic
        fun getAllViewableItems(): List<LaunchItem> =
            findByCriteria(LaunchItem::class.java, null, "position ASC")
                .filter { GroupRestriction.isUserAllowedToViewEntity(TABLE_NAME, it.oid) }
    }
}

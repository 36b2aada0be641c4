/*
 * Declares the server calls of the messaging client: opening a channel for users, copying sent
 * text, blocking and reading subscriptions.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

interface MessagingAPI {

    /**
     * A null result makes SubPnCallback log a warning instead of subscribing.
     */
    fun requestChannel(userOids: List<String>): MessagingChannel?

    fun carbonCopy(text: String, senderOid: String, senderName: String, receiverOid: String, receiverName: String, sendDate: String): Boolean

    fun block(channelOid: String, userOid: String, on: Boolean): Boolean

    /**
     * fetch the latest messaging subscriptions
     * @return MessagingSubscriptions response object
     */
    fun getSubscriptions(): MessagingSubscriptions?
}

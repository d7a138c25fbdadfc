/*
 * Holds the credentials attached to notification requests: a username, a hashed password and an
 * auth token. An instance is filled from the two credentials alone, from a GatewayConnection, or
 * by copying another instance. Equality and hashing use only the username and the hashed password,
 * so two instances that differ only in auth token compare equal and hash alike.
 */
package nl.daldevio.android.notification.library.request.base

import nl.daldevio.android.link.library.base.connection.GatewayConnection

class NotificationManagerConnection {

    var username = ""
    var hashedPassword = ""
    /**
     * Left empty by the two-argument constructor; only the other two constructors fill it.
     */
    var authToken = ""

    constructor(
        username: String,
        hashedPassword: String,
    ) {
        this.username = username
        this.hashedPassword = hashedPassword
    }

    constructor(connection: GatewayConnection) {
        username = connection.getUsername()
        hashedPassword = connection.getHashedPassword()
        authToken = connection.getAuthToken()
    }

    constructor(connection: NotificationManagerConnection) {
        username = connection.username
        hashedPassword = connection.hashedPassword
        authToken = connection.authToken
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (javaClass != o?.javaClass) return false
        val that = o as NotificationManagerConnection
        if (username != that.username) return false
        return hashedPassword == that.hashedPassword
    }

    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + hashedPassword.hashCode()
        return result
    }
}

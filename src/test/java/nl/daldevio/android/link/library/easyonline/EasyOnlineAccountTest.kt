/*
 * Covers the account and device calls of the library's EasyOnline part against a StandInServer
 * that startCloud() starts and joins for each test instance. Sign-up and login run through
 * SignUpTask and LoginTask subclasses. Their callbacks fill the same result and error fields as
 * the Volley listeners passed to EasyOnlineRequestHandler. await() runs the main looper until
 * either field is set, then returns and clears the result; awaitStatus() waits for an error and
 * returns and clears its HTTP status. Tests check both the responses and what the server then
 * stores in its accounts, devices and mails.
 */
package nl.daldevio.android.link.library.easyonline

import android.app.Application
import android.util.Pair
import com.android.volley.Response
import com.android.volley.VolleyError
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.link.library.easyonline.v1.authentication.account.response.EasyOnlineAccountInformationResponse
import nl.daldevio.android.link.library.easyonline.v1.authentication.linksetup.response.DevicePackage
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.task.LoginTask
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.task.LoginTaskModel
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.LoginStatus
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.SignUpStatus
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.SignUpTask
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.SignUpTaskModel
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTokenModel
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse
import nl.daldevio.android.link.library.mailing.response.MailingOptions
import nl.daldevio.android.link.library.startCloud
import nl.daldevio.android.link.library.statusOf
import nl.daldevio.android.standin.StandInServer.Companion.obj
import nl.daldevio.android.standin.sha256Hex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The manifest's App joins with a later issue; the tests join the library to the stand-in as App does.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EasyOnlineAccountTest {
    /**
     * Started in the initializer, once per test instance, and shut down after each test.
     */
    private val server = startCloud()
    /**
     * Matches the password the tests give addAccount.
     */
    private val hash = sha256Hex("secret")

    @After
    fun stop() = server.shutdown()

    /**
     * Null means nothing has arrived; await clears it so the next call waits afresh.
     */
    private var result: Any? = null
    private var error: Throwable? = null
    /**
     * A null response becomes Unit so the wait still ends.
     */
    private fun <T> listener() = Response.Listener<T> { result = it ?: Unit }
    private val errorListener = Response.ErrorListener { error = it }
    private fun <T> await(): T {
        awaitUntil { result != null || error != null }
        // Clears only the result, leaving error as it was.
        @Suppress("UNCHECKED_CAST") return (result as T).also { result = null }
    }
    /**
     * Reads the status and clears error so a later awaitStatus waits for a new failure.
     */
    private fun awaitStatus(): Int? { awaitUntil { error != null }; return statusOf(error).also { error = null } }

    /**
     * Inner, so its callbacks write the test's result and error fields; every sign-up uses the
     * same fixed model apart from the address.
     */
    private inner class SignUp(email: String) : SignUpTask(SignUpTaskModel("Anna", email, "NL", "en", "climate", true,
        MailingOptions(Pair("climate_app_updates", true), "en"))) {
        override fun onSuccess(hashedPassword: String, mailingOptions: MailingOptions) { result = hashedPassword }
        override fun onError(status: SignUpStatus, exception: Exception) { error = exception }
    }

    private inner class Login(email: String, hashedPassword: String) :
        LoginTask(LoginTaskModel(email, hashedPassword, MailingOptions(Pair("climate_app_updates", true)))) {
        var status: LoginStatus? = null
        /**
         * A successful login hands on the device list.
         */
        override fun onSuccess(userName: String, devicesResponse: EasyOnlineDevicesResponse, mailingOptions: MailingOptions) { result = devicesResponse }
        /**
         * The status is kept so a test can check which step failed.
         */
        override fun onError(status: LoginStatus, exception: Exception) { this.status = status; error = exception }
    }

    @Test
    fun signUpLogInWrongPasswordAndExistingAccount() {
        SignUp("anna@example.org").execute()
        // A successful sign-up yields the hashed password.
        val hashedPassword = await<String>()
        val welcome = server.state.mails.single { it["to"].asText() == "anna@example.org" }
        // The welcome mail stored by the server carries the plain password; its SHA-256 hex must
        // equal the hash the task returned.
        assertEquals(sha256Hex(welcome["password"].asText()), hashedPassword)

        Login("anna@example.org", hashedPassword).execute()
        // A new account has no climate devices.
        assertEquals(0, await<EasyOnlineDevicesResponse>().climateDevices.size)

        val wrong = Login("anna@example.org", sha256Hex("wrong")).apply { execute() }
        assertEquals(401, awaitStatus())
        // A wrong hash fails with 401 and the login reports TokenFailed.
        assertEquals(LoginStatus.TokenFailed, wrong.status)

        SignUp("anna@example.org").execute()
        // Signing up an address that already exists fails with 409.
        assertEquals(409, awaitStatus())
    }

    @Test
    fun listsTheAccountsDevicesFilteredByType() {
        server.addAccount("anna@example.org", "Anna", "secret")
        server.addAccount("bob@example.org", "Bob", "other")
        // Three devices on the first account and one climate device on another, to check the list
        // is per account.
        server.state.devices["climate/fan1"] = obj("identifier" to "climate/fan1", "name" to "Fan", "type" to "fan", "account" to "anna@example.org")
        server.state.devices["climate/pur1"] = obj("identifier" to "climate/pur1", "name" to "Purifier", "type" to "purifier", "account" to "anna@example.org")
        server.state.devices["energy/s1"] = obj("identifier" to "energy/s1", "name" to "Socket", "type" to "socket", "account" to "anna@example.org")
        server.state.devices["climate/bob"] = obj("identifier" to "climate/bob", "name" to "Heater", "type" to "heater", "account" to "bob@example.org")

        EasyOnlineRequestHandler.requestDevices("anna@example.org", hash, listener(), errorListener)
        val response = await<EasyOnlineDevicesResponse>()

        assertEquals(3, response.devices.size)
        // Filtering by type keeps the fan and purifier; the socket's type is not asked for.
        val supported = response.getDevices(arrayOf(AuthGatewayTypeEnum.Fan, AuthGatewayTypeEnum.Heater, AuthGatewayTypeEnum.Purifier))
        // sorted() fixes the order before comparing.
        assertEquals(listOf("climate/fan1" to AuthGatewayTypeEnum.Fan, "climate/pur1" to AuthGatewayTypeEnum.Purifier),
            supported.sorted().map { it.identifier to it.type })
        assertEquals(2, response.climateDevices.size)
        // The challenge in the response is the one stored on the account.
        assertEquals(server.state.accounts["anna@example.org"]!!["device_link_challenge"].asText(), response.deviceLinkChallenge)

        EasyOnlineRequestHandler.requestDevices("anna@example.org", sha256Hex("wrong"), listener(), errorListener)
        // The same request with a wrong hash fails with 401.
        assertEquals(401, awaitStatus())
    }

    @Test
    fun readsAndChangesTheAccountNameAndSendsAPasswordReset() {
        server.addAccount("anna@example.org", "Anna", "secret")

        EasyOnlineRequestHandler.editAccountInformation("anna@example.org", hash, "Anna Smit", listener<Any>(), errorListener)
        // Only completion matters here; the response is discarded.
        await<Any>()
        EasyOnlineRequestHandler.getAccountInformation("anna@example.org", hash, listener(), errorListener)
        assertEquals("Anna Smit", await<EasyOnlineAccountInformationResponse>().name)

        EasyOnlineRequestHandler.recoverUserPassword("anna@example.org", listener<Any>(), errorListener)
        await<Any>()
        // Exactly one mail exists, since this test signs nobody up.
        assertEquals("password-reset", server.state.mails.single()["subject"].asText())
        EasyOnlineRequestHandler.recoverUserPassword("nobody@example.org", listener<Any>(), errorListener)
        // An unknown address fails with 404.
        assertEquals(404, awaitStatus())
    }

    @Test
    fun renamesUnlinksAndLinksADevice() {
        server.addAccount("anna@example.org", "Anna", "secret")
        server.state.devices["climate/fan1"] = obj("identifier" to "climate/fan1", "name" to "Fan", "type" to "fan", "account" to "anna@example.org")
        val connection = GatewayConnection("anna@example.org", hash, "climate/fan1", null, null)

        EasyOnlineRequestHandler.renameAppliance(connection, "Bedroom fan", listener(), errorListener)
        assertEquals("Bedroom fan", await<AuthGatewayModel>().name)
        // The new name is both returned and stored on the server.
        assertEquals("Bedroom fan", server.state.devices["climate/fan1"]!!["name"].asText())

        EasyOnlineRequestHandler.unlinkApplianceFromAccount(connection, "climate/fan1", listener(), errorListener)
        assertEquals("climate/fan1", await<DevicePackage>().identifier)
        // Unlinking removes the account field from the stored device.
        assertEquals(false, server.state.devices["climate/fan1"]!!.has("account"))

        // A device that finished its Wi-Fi setup answers the challenge the device list gave; it is linked once online.
        EasyOnlineRequestHandler.requestDevices("anna@example.org", hash, listener(), errorListener)
        val challenge = await<EasyOnlineDevicesResponse>().deviceLinkChallenge
        // A device record that has not come online yet, holding the challenge and the answer it
        // expects.
        val device = obj("identifier" to "climate/new1", "mac_address" to "AA:BB", "online" to false, "challenge" to challenge, "challenge_response" to "answer")
        server.state.devices["climate/new1"] = device
        // A local function so the identical link request can be sent twice.
        fun link() = EasyOnlineRequestHandler.linkApplianceToAccountWithChallenge("anna@example.org", hash,
            AuthGatewayTypeEnum.Heater, "AA:BB", challenge, "answer", listener(), errorListener)

        link()
        // While the device is offline, linking fails with 503.
        assertEquals(503, awaitStatus())
        // The test keeps this node and reads it back below, expecting the server to act on the
        // stored record.
        device.put("online", true)
        link()
        val linked = await<AuthGatewayTokenModel>()
        assertEquals("climate/new1", linked.identifier)
        assertNotNull(linked.token)
        assertEquals("anna@example.org", device["account"].asText())
        // Linking sets the account and the type sent in the request.
        assertEquals("heater", device["type"].asText())
    }
}

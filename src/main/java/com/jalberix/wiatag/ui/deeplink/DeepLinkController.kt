/*
 * Handles an incoming deep link once the user confirms it. Connection fields come either straight
 * from the link's query parameters or, for an HTTPS config link, from JSON that ConfigFetchTask
 * downloads and copies into the same fields. Both paths then show an optional change-unit prompt
 * and call validateAndConnect, which checks the fields, wipes the session and sends a login
 * packet. enableRemoteControl reports remote-control state, asks for runtime and overlay
 * permissions in turn, and ends by restarting MainActivity. Each failure shows a message and
 * closes the activity.
 */
package com.jalberix.wiatag.ui.deeplink

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.google.android.gms.security.ProviderInstaller
import com.jalberix.wiatag.App
import com.jalberix.wiatag.AppDefaults
import com.jalberix.wiatag.core.connection.ConnectionInfo
import com.jalberix.wiatag.core.connection.LocationSender
import com.jalberix.wiatag.core.protocol.Packet
import com.jalberix.wiatag.core.util.NetworkUtils
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.main.settings.remote.RemoteControlPermissions
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.DialogUtils
import com.jalberix.wiatag.util.ModeUtils
import com.jalberix.wiatag.util.PushTokenStore
import com.jalberix.wiatag.util.preferences.Preferences
import com.movertis.localizador.R
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class DeepLinkController : Controller() {
    // ================================================================================
    // Properties
    // ================================================================================
    private var host: String? = null
    private var port: String? = null
    private var uid: String? = null
    private var password: String? = null
    private var mode: String? = null
    /**
     * These are set only from the fetched JSON, so a plain query-parameter link leaves them null
     * and remoteControl == "1" is false for it.
     */
    private var adminPassword: String? = null
    private var remoteControl: String? = null

    private val permissionRequestCode = 80
    private val overlayRequestCode = 81

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup): View {
        val view = View(activity)
        view.setBackgroundResource(R.color.color_primary)
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // This runs on every attach. dataString is null when the intent has no URI, and
        // isConfigLink treats that as a non-config link.
        activity!!.intent?.let { intent ->
            val uri = intent.dataString

            DialogUtils.showConfirmDialog(activity, object : AppUtils.AppUtilsCallback {
                override fun onAccepted() {
                    if (isConfigLink(uri)) {
                        fetchConfigFromLink(uri!!)
                    } else {
                        host = DeepLinkUtils.getParameter(uri, "host")
                        port = DeepLinkUtils.getParameter(uri, "port")
                        uid = DeepLinkUtils.getParameter(uri, "uid")
                        // A missing password becomes an empty string. A missing host, port or uid
                        // stays null and is rejected later in validateAndConnect.
                        password = DeepLinkUtils.getParameter(uri, "password") ?: ""
                        mode = DeepLinkUtils.getParameter(uri, "mode")

                        val unitId = Preferences.readString(activity, Preferences.KEY_UNIT_ID)
                        // A stored unit ID means a unit is already set up, so the user must
                        // confirm replacing it before anything is reset.
                        if (unitId.isNotEmpty()) {
                            showChangeUnitDialog()
                        } else {
                            validateAndConnect()
                        }
                    }
                }

                override fun onDeclined() {
                    activity!!.finish()
                }
            })
        }
    }

    /**
     * Play services is asked to update the security provider before the HTTPS download. Any
     * failure is only logged, and the download still goes ahead.
     */
    private fun installSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isConfigLink(uri: String?): Boolean {
        if (uri == null) return false
        return try {
            val url = URL(uri)
            val host = url.host ?: return false
            url.protocol.equals("https", true) &&
                (host.equals("tracker.example", true) || host.endsWith(".tracker.example", true)) &&
                (url.path ?: "").startsWith("/l/")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Provider setup runs on the calling thread before the task starts, so the download's
     * connection can use it.
     */
    private fun fetchConfigFromLink(uri: String) {
        installSecurityProvider()
        ConfigFetchTask(this).execute(uri)
    }

    /**
     * The checks run in order and the first failure ends the flow. Existing state is wiped only
     * after every check passes, so a rejected link leaves the current session untouched.
     */
    private fun validateAndConnect() {
        try {
            if (host.isNullOrBlank() || port.isNullOrBlank() || uid.isNullOrBlank()) {
                DialogUtils.showMessage(activity, resources?.getString(R.string.login_link_not_enough_params))
                activity?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            // Because of short-circuiting, parseInt only ever sees an all-digit string: "2"
            // passes, while "5" and "a1" fail. A digit string too long for an Int throws and ends
            // in the unknown-error branch.
            if (!mode.isNullOrBlank() && (!TextUtils.isDigitsOnly(mode) || Integer.parseInt(mode!!) !in 0..3)) {
                DialogUtils.showMessage(activity, resources?.getString(R.string.error_invalid_mode))
                activity?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                DialogUtils.showMessage(activity, resources?.getString(R.string.no_network_connection))
                activity?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            // Any stored value other than "true" counts as disabled, so roaming blocks the login
            // unless the user opted in.
            val roaming = java.lang.Boolean.parseBoolean(Preferences.readString(activity, "send_data_in_roaming"))
            if (NetworkUtils.isRoaming(activity) && !roaming) {
                DialogUtils.showMessage(activity, resources?.getString(R.string.data_sending_in_roaming_disabled))
                activity?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            // The reset, the session clear and disabling tracking all happen before the login
            // packet, so the new unit starts from empty state.
            App.reset(activity)
            Preferences.clearSession(activity)
            AppUtils.setTrackingEnabled(activity, false)

            val loginProcessDialog = DeepLinkUtils.showProgressDialog(activity!!, R.string.dialog_connecting)

            // A non-numeric port throws here, and the catch below reports it as an unknown error.
            val connectionInfo = ConnectionInfo(host, port!!.toInt(), uid, password, true, false, 0)

            // The callback gets every collected value plus the progress dialog. Remote control is
            // requested only when the config set remoteControl to "1".
            LocationSender.sendPacket(activity!!.applicationContext, connectionInfo,
                DeepLinkConnectionCallback(this, host!!, port!!, uid!!, password, mode,
                    loginProcessDialog, LoginType.DEEPLINK,
                    true, adminPassword, remoteControl == "1"))
        } catch (e: Exception) {
            e.printStackTrace()
            DialogUtils.showMessage(activity, resources?.getString(R.string.unknown_error))
            activity?.let { DeepLinkUtils.finishActivity(it) }
        }
    }

    private fun showChangeUnitDialog() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.app_name)
            .setMessage(R.string.change_unit_alert)
            .setPositiveButton(android.R.string.yes) { _, _ -> validateAndConnect() }
            .setNegativeButton(android.R.string.no) { _, _ -> activity!!.finish() }
            .create()
            .show()
    }

    /**
     * This dialog appears whenever the download returned no content, which includes server errors
     * and exceptions.
     */
    private fun showNoNetworkDialog() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.app_name)
            .setMessage(R.string.no_network_connection)
            .setPositiveButton(android.R.string.yes) { _, _ -> activity!!.finish() }
            .create()
            .show()
    }

    private fun showMissingParamsDialog() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.app_name)
            .setMessage(R.string.login_link_not_enough_params)
            .setPositiveButton(android.R.string.yes) { _, _ -> activity!!.finish() }
            .create()
            .show()
    }

    /**
     * Remote-control state is sent first. On Android 6.0 and later, runtime permissions are then
     * requested and the flow continues in onRequestPermissionsResult. The preference is written
     * before the user answers.
     */
    fun enableRemoteControl() {
        connectToServer(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(RemoteControlPermissions.getRequiredPermissions(), permissionRequestCode)
        } else {
            openMainActivity()
        }

        Preferences.writeString(activity, "enable_remote_control", true.toString())
    }

    /**
     * Returns true when overlays are allowed or the OS predates that permission. Otherwise it
     * opens the overlay settings screen and returns false, and onActivityResult continues the
     * flow.
     */
    private fun hasOverlayPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity?.packageName)), overlayRequestCode)
                return false
            }
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results do not affect this step. If overlay permission is still missing, the
        // flow waits for the settings screen instead.
        if (requestCode == permissionRequestCode && hasOverlayPermission()) {
            openMainActivity()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from the overlay settings screen leads to MainActivity, granted or not.
        if (requestCode == overlayRequestCode) {
            openMainActivity()
        }
    }

    /**
     * Returns silently without a network or when roaming is not allowed. It sends the stored
     * connection info rather than the link fields, and the do-nothing ConnectionCallbackAdapter
     * means the server's reply is ignored.
     */
    private fun connectToServer(addNewUnit: Boolean) {
        //if network is enabled
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return
        }

        //if device in roaming and option 'send in roaming' is disabled
        val workInRoaming = java.lang.Boolean.parseBoolean(Preferences.readString(activity, "send_data_in_roaming"))
        if (NetworkUtils.isRoaming(activity) && !workInRoaming) {
            return
        }

        val connectionInfo = AppUtils.getConnectionInfo(activity)

        val isEnabledChat = java.lang.Boolean.parseBoolean(Preferences.readString(activity, Preferences.KEY_CHAT_IS_ENABLED))

        val workMode = if (AppUtils.isCustomModeEnabled(activity))
            ModeUtils.getCustomMode(activity)
        else
            Packet.getModeName(AppDefaults.MODE)
        LocationSender.sendRemoteControlState(activity, addNewUnit, isEnabledChat, connectionInfo, workMode, ConnectionCallbackAdapter(), PushTokenStore.getToken(activity))
    }

    /**
     * The activity finishes first, and CLEAR_TASK with NEW_TASK then replaces the whole task, so
     * Back cannot return to the deep-link screen.
     */
    fun openMainActivity() {
        activity!!.finish()
        val mainActivityIntent = Intent(activity, MainActivity::class.java)
        mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity!!.startActivity(mainActivityIntent)
    }

    // ================================================================================
    // Inner classes
    // ================================================================================
    private class ConfigFetchTask(private val controller: DeepLinkController) : AsyncTask<String, Void, String?>() {
        /**
         * This marker is returned for a 404 so that applyConfigJson can tell a missing config
         * apart from a failed download, which yields an empty string.
         */
        private val notFoundToken = "HTTP_NOT_FOUND"

        override fun doInBackground(vararg url: String) = downloadContent(*url)

        /**
         * Runs on the main thread, so the controller's fields and dialogs can be touched directly.
         */
        override fun onPostExecute(result: String?) {
            applyConfigJson(result)
        }

        /**
         * Only url[0] is used. The result is the UTF-8 body for a 200, the marker for a 404, and
         * an empty string for any other status or any exception, including a 10-second connect or
         * read timeout.
         */
        private fun downloadContent(vararg url: String): String {
            var connection: HttpURLConnection? = null
            var result = ""
            try {
                val urlObj = URL(url[0])
                connection = urlObj.openConnection() as HttpURLConnection
                connection.run {
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "WiaTag")
                    connectTimeout = 10000
                    readTimeout = 10000
                    connect()

                    result = when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            InputStreamReader(inputStream, Charsets.UTF_8).readText()
                        }
                        HttpURLConnection.HTTP_NOT_FOUND -> notFoundToken
                        else -> ""
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            return result
        }

        private fun applyConfigJson(content: String?) {
            if (content.isNullOrEmpty()) {
                controller.showNoNetworkDialog()
                return
            }

            if (content == notFoundToken) {
                controller.showMissingParamsDialog()
                return
            }

            // Malformed JSON is handled the same way as a missing config.
            val jsonObject = try {
                JSONObject(content)
            } catch (e: JSONException) {
                controller.showMissingParamsDialog()
                return
            }
            // Only keys present in the JSON overwrite fields, so absent ones keep their earlier
            // values. The password's key is "pass".
            if (jsonObject.has("host")) controller.host = jsonObject.getString("host")
            if (jsonObject.has("port")) controller.port = jsonObject.getString("port")
            if (jsonObject.has("uid")) controller.uid = jsonObject.getString("uid")
            if (jsonObject.has("pass")) controller.password = jsonObject.getString("pass")
            if (jsonObject.has("mode")) controller.mode = jsonObject.getString("mode")
            if (jsonObject.has("adminPassword")) controller.adminPassword = jsonObject.getString("adminPassword")
            if (jsonObject.has("remoteControl")) controller.remoteControl = jsonObject.getString("remoteControl")

            // This ends the same way as the query-parameter path in onAttach.
            val unitId = Preferences.readString(controller.activity, Preferences.KEY_UNIT_ID)
            if (unitId.isNotEmpty()) {
                controller.showChangeUnitDialog()
            } else {
                controller.validateAndConnect()
            }
        }
    }
}

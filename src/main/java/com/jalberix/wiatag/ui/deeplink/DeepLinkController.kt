package com.jalberix.wiatag.ui.deeplink

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalberix.wiatag.App
import com.jalberix.wiatag.AppDefaults
import com.jalberix.wiatag.core.connection.ConnectionInfo
import com.jalberix.wiatag.core.connection.LocationSender
import com.jalberix.wiatag.core.packet.Packet
import com.jalberix.wiatag.core.util.NetworkUtils
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.main.settings.remote.RemoteControlPermissions
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.DialogUtils
import com.jalberix.wiatag.util.ModeUtils
import com.jalberix.wiatag.util.preferences.Preferences
import com.movertis.localizador.R
import org.json.JSONObject
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class DeepLinkController : com.b.a.d() {
    // ================================================================================
    // Properties
    // ================================================================================
    private var host: String? = null
    private var port: String? = null
    private var uid: String? = null
    private var password: String? = null
    private var mode: String? = null
    private var adminPassword: String? = null
    private var remoteControl: String? = null

    private val permissionRequestCode = 80
    private val overlayRequestCode = 81

    override fun a(layoutInflater: LayoutInflater, viewGroup: ViewGroup): View {
        val view = View(f())
        view.setBackgroundResource(R.color.color_primary)
        return view
    }

    override fun b(view: View) {
        super.b(view)
        f()!!.intent?.let { intent ->
            val uri = intent.dataString

            DialogUtils.showConfirmDialog(f(), object : AppUtils.AppUtilsCallback {
                override fun onAccepted() {
                    if (isConfigLink(uri)) {
                        fetchConfigFromLink(uri)
                    } else {
                        host = DeepLinkUtils.getParameter(uri, "host")
                        port = DeepLinkUtils.getParameter(uri, "port")
                        uid = DeepLinkUtils.getParameter(uri, "uid")
                        password = DeepLinkUtils.getParameter(uri, "password") ?: ""
                        mode = DeepLinkUtils.getParameter(uri, "mode")

                        val unitId = Preferences.readString(f(), Preferences.KEY_UNIT_ID)
                        if (unitId.isNotEmpty()) {
                            showChangeUnitDialog()
                        } else {
                            validateAndConnect()
                        }
                    }
                }

                override fun onDeclined() {
                    f()!!.finish()
                }
            })
        }
    }

    private fun installSecurityProvider() {
        try {
            com.google.android.gms.e.a_2.a(f()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isConfigLink(uri: String?): Boolean {
        if (uri == null) return false
        return try {
            val url = URL(uri)
            val host = url.host ?: return false
            (url.protocol.equals("https", true) || url.protocol.equals("http", true)) &&
                (host.equals("tracker.example", true) || host.endsWith(".tracker.example", true)) &&
                (url.path ?: "").startsWith("/l/")
        } catch (e: Exception) {
            false
        }
    }

    private fun fetchConfigFromLink(uri: String) {
        installSecurityProvider()
        ConfigFetchTask(this).execute(uri)
    }

    private fun validateAndConnect() {
        try {
            if (host.isNullOrBlank() || port.isNullOrBlank() || uid.isNullOrBlank()) {
                DialogUtils.showMessage(f(), g()?.getString(R.string.login_link_not_enough_params))
                f()?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            if (!mode.isNullOrBlank() && (!TextUtils.isDigitsOnly(mode) || Integer.parseInt(mode!!) !in 0..3)) {
                DialogUtils.showMessage(f(), g()?.getString(R.string.error_invalid_mode))
                f()?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            if (!NetworkUtils.isNetworkAvailable(f())) {
                DialogUtils.showMessage(f(), g()?.getString(R.string.no_network_connection))
                f()?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            val roaming = java.lang.Boolean.parseBoolean(Preferences.readString(f(), "send_data_in_roaming"))
            if (NetworkUtils.isRoaming(f()) && !roaming) {
                DialogUtils.showMessage(f(), g()?.getString(R.string.data_sending_in_roaming_disabled))
                f()?.let { DeepLinkUtils.finishActivity(it) }
                return
            }

            App.reset(f())
            Preferences.clearSession(f())
            AppUtils.setTrackingEnabled(f(), false)

            val loginProcessDialog = DeepLinkUtils.showProgressDialog(f()!!, R.string.dialog_connecting)

            val connectionInfo = ConnectionInfo(host, port!!.toInt(), uid, password, true, false, 0)

            LocationSender.login(f()!!.applicationContext, connectionInfo,
                DeepLinkConnectionCallback(this, host!!, port!!, uid!!, password, mode,
                    loginProcessDialog, LoginType.DEEPLINK,
                    true, adminPassword, remoteControl == "1"))
        } catch (e: Exception) {
            e.printStackTrace()
            DialogUtils.showMessage(f(), g()?.getString(R.string.unknown_error))
            f()?.let { DeepLinkUtils.finishActivity(it) }
        }
    }

    private fun showChangeUnitDialog() {
        android.support.v7.app.b_2.a_2(f()!!)
            .a(R.string.app_name)
            .b(R.string.change_unit_alert)
            .a(android.R.string.yes) { _, _ -> validateAndConnect() }
            .b(android.R.string.no) { _, _ -> f()!!.finish() }
            .b()
            .show()
    }

    private fun showNoNetworkDialog() {
        android.support.v7.app.b_2.a_2(f()!!)
            .a(R.string.app_name)
            .b(R.string.no_network_connection)
            .a(android.R.string.yes) { _, _ -> f()!!.finish() }
            .b()
            .show()
    }

    private fun showMissingParamsDialog() {
        android.support.v7.app.b_2.a_2(f()!!)
            .a(R.string.app_name)
            .b(R.string.login_link_not_enough_params)
            .a(android.R.string.yes) { _, _ -> f()!!.finish() }
            .b()
            .show()
    }

    fun enableRemoteControl() {
        connectToServer(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.a(RemoteControlPermissions.getRequiredPermissions(), permissionRequestCode)
        } else {
            openMainActivity()
        }

        Preferences.writeString(f(), "enable_remote_control", true.toString())
    }

    private fun hasOverlayPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(f())) {
                this.a(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + f()?.packageName)), overlayRequestCode)
                return false
            }
        }

        return true
    }

    override fun a(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.a(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode && hasOverlayPermission()) {
            openMainActivity()
        }
    }

    override fun a(requestCode: Int, resultCode: Int, data: Intent?) {
        super.a(requestCode, resultCode, data)
        if (requestCode == overlayRequestCode) {
            openMainActivity()
        }
    }

    private fun connectToServer(addNewUnit: Boolean) {
        //if network is enabled
        if (!NetworkUtils.isNetworkAvailable(f())) {
            return
        }

        //if device in roaming and option 'send in roaming' is disabled
        val workInRoaming = java.lang.Boolean.parseBoolean(Preferences.readString(f(), "send_data_in_roaming"))
        if (NetworkUtils.isRoaming(f()) && !workInRoaming) {
            return
        }

        val connectionInfo = AppUtils.getConnectionInfo(f())

        val isEnabledChat = java.lang.Boolean.parseBoolean(Preferences.readString(f(), Preferences.KEY_CHAT_IS_ENABLED))

        val workMode = if (AppUtils.isCustomModeEnabled(f()))
            ModeUtils.getCustomMode(f())
        else
            Packet.getModeName(AppDefaults.MODE)
        LocationSender.connect(f(), addNewUnit, isEnabledChat, connectionInfo, workMode, ConnectionCallbackAdapter(), AppDefaults.MODE)
    }

    private fun openMainActivity() {
        f()!!.finish()
        val mainActivityIntent = Intent(f(), MainActivity::class.java)
        mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        f()!!.startActivity(mainActivityIntent)
    }

    // ================================================================================
    // Inner classes
    // ================================================================================
    private class ConfigFetchTask(private val controller: DeepLinkController) : AsyncTask<String, Void, String?>() {
        private val notFoundToken = "HTTP_NOT_FOUND"

        override fun doInBackground(vararg url: String) = downloadContent(*url)

        override fun onPostExecute(result: String?) {
            applyConfigJson(result)
        }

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

                    val response = responseCode
                    result = when (response) {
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

            val jsonObject = JSONObject(content)
            if (jsonObject.has("host")) controller.host = jsonObject.getString("host")
            if (jsonObject.has("port")) controller.port = jsonObject.getString("port")
            if (jsonObject.has("uid")) controller.uid = jsonObject.getString("uid")
            if (jsonObject.has("pass")) controller.password = jsonObject.getString("pass")
            if (jsonObject.has("mode")) controller.mode = jsonObject.getString("mode")
            if (jsonObject.has("adminPassword")) controller.adminPassword = jsonObject.getString("adminPassword")
            if (jsonObject.has("remoteControl")) controller.remoteControl = jsonObject.getString("remoteControl")

            val unitId = Preferences.readString(controller.f(), Preferences.KEY_UNIT_ID)
            if (unitId.isNotEmpty()) {
                controller.showChangeUnitDialog()
            } else {
                controller.validateAndConnect()
            }
        }
    }
}

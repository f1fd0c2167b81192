package com.gardaza.app.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.FileProvider
import com.gardaza.app.BuildConfig
import com.gardaza.app.MainActivity
import com.gardaza.app.network.MacPin
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app updater.
 *
 * Flow:
 * 1. Check `GET /api/app/version` on the Mac relay
 * 2. Compare the server's versionCode with this build's (142)
 * 3. Download the APK from the advertised `apkUrl` (default `/api/app/download`) to cacheDir
 * 4. Try a PackageInstaller session install
 * 5. Fall back to an intent-based install
 */
object AppUpdater {

    private const val TAG = "AppUpdater"

    /**
     * Plain-language status lines for a version check that was refused
     * by the server or that failed for any other reason.
     */
    const val CHECK_REFUSED_STATUS =
        "Update check refused — set these glasses up again from the Mac."
    const val CHECK_FAILED_STATUS = "Couldn't check for updates right now."

    /**
     * The plain-language status line for an update that is available
     * but that this app is not allowed to install.
     */
    const val INSTALL_SWITCH_OFF_STATUS =
        "A SeeLI update is ready, but these glasses won't let SeeLI " +
            "install it. Plug them into your Mac and choose Set up my " +
            "glasses… from the SeeLI menu."

    /**
     * Broadcast action the package installer answers with once a
     * committed install session finishes.
     */
    const val ACTION_INSTALL_STATUS = "com.gardaza.app.INSTALL_STATUS"

    /** The intent the installer's result is delivered to, addressed to this package. */
    fun installAnswer(context: Context): Intent =
        Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

    // Adds the Cloudflare Access headers when a client id is set, and the
    // bearer token when one is given.
    private fun Request.Builder.withGardaZaAuth(
        cfClientId: String,
        cfClientSecret: String,
        bearerToken: String,
    ): Request.Builder {
        // The secret is only sent together with the id; a blank id drops both headers.
        if (cfClientId.isNotBlank()) {
            addHeader("CF-Access-Client-Id", cfClientId)
            addHeader("CF-Access-Client-Secret", cfClientSecret)
        }
        // header() replaces any earlier Authorization value instead of adding a second one.
        if (bearerToken.isNotEmpty()) {
            header("Authorization", "Bearer $bearerToken")
        }
        return this
    }

    // Separate client for the APK download, with a long read timeout.
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Check the Mac relay for a newer APK and install it if available.
     *
     * `atStartUp` keeps a start-up check from announcing the check itself
     * and from reporting that the Mac could not be reached.
     *
     * `onStatus` carries the plain-language status lines for the user.
     * `onMacUnreachable` is called when the version request itself could
     * not reach the Mac.
     */
    fun checkForUpdate(
        context: Context,
        httpUrl: String,
        cfClientId: String,
        cfClientSecret: String,
        bearerToken: String = "",
        macPin: String = "",
        atStartUp: Boolean = false,
        onBeforeDownload: (() -> Unit)? = null,
        onAfterDownload: (() -> Unit)? = null,
        onMacUnreachable: (() -> Unit)? = null,
        onStatus: ((String) -> Unit)? = null,
    ) {
        // Set once the version request got an answer from the Mac.
        var reachedMac = false
        try {
            Log.d(TAG, "Checking for updates at $httpUrl/api/app/version")

            if (!atStartUp) onStatus?.invoke("Checking for updates...")

            // step 1: check version
            val versionRequest = Request.Builder()
                .url("$httpUrl/api/app/version")
                .withGardaZaAuth(cfClientId, cfClientSecret, bearerToken)
                .get()
                .build()

            val versionResponse = MacPin.forMac(
                MainActivity.sharedHttpClient, macPin,
            ).newCall(versionRequest).execute()
            // Set as soon as the Mac answers, so an IOException from the body read or the download
            // below does not call onMacUnreachable.
            reachedMac = true

            if (!versionResponse.isSuccessful) {
                val code = versionResponse.code
                Log.d(TAG, "Version check failed: HTTP $code")
                versionResponse.close()
                onStatus?.invoke(
                    if (code == 401 || code == 403) CHECK_REFUSED_STATUS
                    else CHECK_FAILED_STATUS
                )
                return
            }

            // string() reads the whole body and closes it; an empty or blank answer counts as a
            // failed check, not as up to date.
            val bodyString = versionResponse.body?.string()
            if (bodyString.isNullOrBlank()) {
                Log.d(TAG, "Version check answered with no body")
                onStatus?.invoke(CHECK_FAILED_STATUS)
                return
            }

            val json = JSONObject(bodyString)
            // A missing or non-integer versionCode throws JSONException, which is not an
            // IOException and so lands in the generic catch as CHECK_FAILED_STATUS.
            val serverVersionCode = json.getInt("versionCode")
            val versionName = json.optString("versionName", "unknown")

            Log.d(TAG, "Server version: $serverVersionCode ($versionName), " +
                "local: ${BuildConfig.VERSION_CODE} (${BuildConfig.VERSION_NAME})")

            // An equal build is up to date, so server 142 stops here and only 143 or higher goes
            // on to download.
            if (serverVersionCode <= BuildConfig.VERSION_CODE) {
                Log.d(TAG, "App is up to date")
                onStatus?.invoke("You're up to date (build ${BuildConfig.VERSION_CODE})")
                return
            }

            // step 2: update found — make sure this app may install it
            if (!context.packageManager.canRequestPackageInstalls()) {
                Log.d(TAG, "Update $serverVersionCode waits: installing apps is off for SeeLI")
                onStatus?.invoke(INSTALL_SWITCH_OFF_STATUS)
                return
            }

            onStatus?.invoke("Update available: v$versionName — downloading...")

            // step 3: download APK
            Log.d(TAG, "Downloading update APK...")
            // A server that names no download URL gets the default path.
            val apkPath = json.optString("apkUrl", "/api/app/download")
            // Only a URL on this server is accepted; resolveApkUrl returns
            // null for anything else.
            val apkUrl = resolveApkUrl(httpUrl, apkPath)
            if (apkUrl == null) {
                Log.e(TAG, "Refusing update from an unexpected host: $apkPath")
                onStatus?.invoke("Update refused — download address was not this server")
                return
            }
            // The fixed name means each new download overwrites the previous APK in cacheDir.
            val apkFile = File(context.cacheDir, "gardaza-update.apk")

            // Let the caller pause what must not run during the download.
            onBeforeDownload?.invoke()
            Thread.sleep(500)

            // Retry up to 5 times with a growing delay between attempts
            var downloaded = false
            // Every exception is caught per attempt, so the loop always finishes and
            // onAfterDownload always follows it.
            for (attempt in 1..5) {
                try {
                    Log.d(TAG, "Download attempt $attempt/5: $apkUrl")
                    if (attempt > 1) {
                        onStatus?.invoke("Retrying download (attempt $attempt)...")
                        // Attempt n waits n × 2 s, so attempts 2 to 5 add 4 + 6 + 8 + 10 = 28 s of
                        // waiting in total.
                        Thread.sleep(attempt * 2000L) // 4s, 6s, 8s, 10s backoff
                    }
                    val downloadRequest = Request.Builder()
                        .url(apkUrl)
                        .withGardaZaAuth(cfClientId, cfClientSecret, bearerToken)
                        .get()
                        .build()
                    val downloadResponse = MacPin.forMac(
                        downloadClient, macPin,
                    ).newCall(downloadRequest).execute()

                    if (downloadResponse.isSuccessful) {
                        downloadResponse.body?.byteStream()?.use { input ->
                            apkFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        downloadResponse.close()
                        // outputStream() truncates the file on every attempt, and an empty result
                        // is treated as a failed attempt and retried.
                        if (apkFile.length() > 0) {
                            Log.d(TAG, "Download succeeded on attempt $attempt: ${apkFile.length()} bytes")
                            downloaded = true
                            break
                        }
                    } else {
                        Log.e(TAG, "Attempt $attempt: HTTP ${downloadResponse.code}")
                        downloadResponse.close()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Attempt $attempt failed: ${e.message}")
                    if (attempt == 5) {
                        Log.e(TAG, "All 5 download attempts failed")
                    }
                }
            }

            // Let the caller resume once the download is over.
            onAfterDownload?.invoke()

            if (!downloaded) {
                onStatus?.invoke("Update download failed after 5 attempts")
                return
            }
            Log.d(TAG, "APK downloaded: ${apkFile.length()} bytes")

            onStatus?.invoke("Installing update v$versionName...")

            // Try a silent install first
            val installed = installSilently(context, apkFile)

            // True only means the session was committed; the real outcome arrives later as an
            // ACTION_INSTALL_STATUS broadcast.
            if (installed) {
                Log.d(TAG, "Silent install session committed — waiting for result")
                onStatus?.invoke("Installing silently...")
            } else {
                // Fall back to intent-based install (needs user tap)
                Log.d(TAG, "Silent install failed, falling back to intent install")
                onStatus?.invoke("Tap Install when prompted...")
                installViaIntent(context, apkFile)
            }

        } catch (e: IOException) {
            // The Mac could not be reached, or the connection dropped later on.
            Log.w(TAG, "Update check could not reach the Mac", e)
            // Only a failure before any answer from the Mac counts as unreachable; a connection
            // dropped later still gets the failed status below.
            if (!reachedMac) onMacUnreachable?.invoke()
            // A start-up check stays silent on network errors, but the generic catch below reports
            // even at start-up.
            if (!atStartUp) onStatus?.invoke(CHECK_FAILED_STATUS)
        } catch (e: Exception) {
            Log.e(TAG, "Update check failed", e)
            onStatus?.invoke(CHECK_FAILED_STATUS)
        }
    }

    /**
     * [apkPath] resolved against [httpUrl], or null when it points anywhere
     * but the same server (scheme, host and port).
     */
    fun resolveApkUrl(httpUrl: String, apkPath: String): String? {
        val base = httpUrl.toHttpUrlOrNull() ?: return null
        val url = base.resolve(apkPath) ?: return null
        return url.toString().takeIf {
            url.scheme == base.scheme && url.host == base.host && url.port == base.port
        }
    }

    /**
     * Install using PackageInstaller session API without asking for user
     * action. Returns true once the session is committed.
     */
    private fun installSilently(context: Context, apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            val installer = pm.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // Declaring the size up front lets the installer reserve the space for the session.
            params.setSize(apkFile.length())
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)

            // The session id doubles as the PendingIntent request code, so each session gets its
            // own PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite an earlier session's.
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                session.openWrite("gardaza-update", 0, apkFile.length()).use { os ->
                    apkFile.inputStream().use { it.copyTo(os) }
                    // Flushes the written APK to disk before the stream closes and the session is
                    // committed.
                    session.fsync(os)
                }
                // FLAG_MUTABLE: the installer fills its result into the intent.
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        installAnswer(context),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    ).intentSender
                )
                Log.d(TAG, "PackageInstaller session $sessionId committed")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error during session write/commit", e)
                // Discards the half-written session; the outer catch covers failures before a
                // session exists, where there is nothing to abandon.
                session.abandon()
                false
            } finally {
                session.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Silent install failed", e)
            false
        }
    }

    /**
     * Install using intent to Android's package installer.
     * Requires "Install unknown apps" permission.
     *
     * Finishes the activity first, then launches the installer.
     */
    fun installViaIntent(context: Context, apkFile: File) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            // Taken before the activity finishes, so the installer is still launched from a live
            // context.
            val appContext = context.applicationContext
            // Finish the activity on the UI thread.
            if (context is Activity) {
                context.runOnUiThread {
                    context.finishAndRemoveTask()
                }
            }
            // Wait for the activity to close before launching the installer
            Thread.sleep(500)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Required when starting an activity from the application context rather than from
                // an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
            }
            // Start from the application context, since the activity is finishing.
            appContext.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Intent install failed", e)
        }
    }
}

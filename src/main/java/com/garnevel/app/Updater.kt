/*
 * The in-app updater. run fetches the release file for this device's ABI, or a bsdiff patch that
 * turns the installed APK into it, checks the result's sha256 and leaves it ready to install;
 * install hands it to the system installer through the app's FileProvider. Progress and results go
 * out through state.
 */
package com.garnevel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.sigpipe.jbsdiff.Patch
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

object Updater {

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state

    private fun dir(ctx: Context) = File(ctx.cacheDir, "updates").apply { mkdirs() }
    private fun apkFile(ctx: Context) = File(dir(ctx), "update.apk")
    private fun abi(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()

    /** The patch for this ABI that starts from the installed APK, when the release has a file to check it against. */
    private fun patchFor(ctx: Context, r: AppRelease): ApkPatch? {
        if (r.apk[abi()] == null) return null
        val candidates = r.patches.filter { it.abi == abi() }
        if (candidates.isEmpty()) return null
        val installed = File(ctx.applicationInfo.sourceDir ?: return null)
        if (!installed.isFile) return null
        val sha = sha256(installed)
        return candidates.firstOrNull { it.from.equals(sha, ignoreCase = true) }
    }

    /** Bytes the update will download: the patch when one applies, else the release file; null when unknown. */
    suspend fun plannedDownloadSize(ctx: Context, r: AppRelease): Long? = withContext(Dispatchers.IO) {
        val size = patchFor(ctx, r)?.size ?: r.apk[abi()]?.size
        size?.takeIf { it > 0 }
    }

    suspend fun run(ctx: Context, r: AppRelease) = withContext(Dispatchers.IO) {
        _state.value = UpdateState.Preparing
        try {
            val file = r.apk[abi()]
            val patch = patchFor(ctx, r)
            val out = apkFile(ctx)
            if (patch != null) {
                val diff = File(dir(ctx), "update.patch")
                fetch(patch.url, diff, patch.size, isPatch = true)
                val old = File(ctx.applicationInfo.sourceDir).readBytes()
                out.outputStream().use { Patch.patch(old, diff.readBytes(), it) }
                diff.delete()
            } else {
                fetch(file?.url ?: r.apkUrl, out, file?.size ?: 0L, isPatch = false)
            }
            if (file != null && !sha256(out).equals(file.sha256, ignoreCase = true)) {
                out.delete()
                throw IOException("The update didn't download correctly. Try again.")
            }
            _state.value = if (canInstall(ctx)) UpdateState.ReadyToInstall else UpdateState.NeedsPermission
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            _state.value = UpdateState.Failed(e.message ?: "Couldn't download the update. Try again.")
        }
    }

    /** Asks for the install permission first where it is missing, else opens the system installer. */
    fun install(ctx: Context) {
        if (!canInstall(ctx)) {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apkFile(ctx))
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /** Back from the permission screen: a granted permission makes the update ready to install. */
    fun onResume(ctx: Context) {
        if (_state.value == UpdateState.NeedsPermission && canInstall(ctx)) {
            _state.value = UpdateState.ReadyToInstall
        }
    }

    private fun canInstall(ctx: Context) =
        Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

    private fun fetch(url: String, out: File, expected: Long, isPatch: Boolean) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        try {
            if (conn.responseCode !in 200..299) throw IOException("Couldn't download the update (HTTP ${conn.responseCode}).")
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: expected.takeIf { it > 0 }
            var written = 0L
            _state.value = UpdateState.Downloading(total?.let { 0f }, 0, isPatch)
            conn.inputStream.use { input ->
                out.outputStream().use { os ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        os.write(buf, 0, n)
                        written += n
                        _state.value = UpdateState.Downloading(total?.let { (written.toFloat() / it).coerceAtMost(1f) }, written, isPatch)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Reads [file] in blocks, so a whole APK is never held in memory. */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.forEachBlock { buf, n -> md.update(buf, 0, n) }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

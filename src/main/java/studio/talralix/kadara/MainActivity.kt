/*
 * Hosts the Tauri web view and gives its JavaScript a bridge, "KadaraAndroidPrint", for thermal
 * printing. Raw ESC/POS bytes go to a bonded Bluetooth device over an RFCOMM socket, and HTML goes
 * through the system print framework. Bridge methods return JSON strings. Every call that touches
 * the socket holds the activity's lock. The socket, its address and the firstWrite flag are shared
 * state that disconnect clears together. A live connection to the same address is reused, and a
 * failed write drops it and retries once on a fresh connection.
 */
package studio.talralix.kadara

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.activity.enableEdgeToEdge

import java.io.IOException
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : TauriActivity() {
  /**
   * Guards socket, deviceAddress and firstWrite, because JavascriptInterface methods run on a
   * WebView background thread, not the UI thread.
   */
  private val lock = Any()
  private var socket: BluetoothSocket? = null
  private var deviceAddress: String? = null
  /**
   * Stays true until the zero-byte preamble in writeData has gone out on the current socket, and
   * is reset whenever the socket changes.
   */
  private var firstWrite = true
  /**
   * Keeps offscreen print WebViews referenced until PrintWebViewClient has started their print job
   * and removes them.
   */
  internal val printWebViews = mutableSetOf<WebView>()

  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
  }

  override fun onWebViewCreate(webView: RustWebView) {
    webView.addJavascriptInterface(KadaraPrintBridge(this), "KadaraAndroidPrint")
  }

  override fun onDestroy() {
    // Taking the lock makes sure a write in progress on a bridge thread finishes before the socket
    // is closed.
    synchronized(lock) { disconnect() }
    super.onDestroy()
  }

  /**
   * Callers hold lock. Close errors are swallowed so the fields are cleared even when the socket
   * is already broken.
   */
  private fun disconnect() {
    try {
      socket?.close()
    } catch (_: Exception) {
    }
    socket = null
    deviceAddress = null
    firstWrite = true
  }

  private fun connectRfcommSocket(address: String): BluetoothSocket {
    val current = socket
    // Reuses the open socket only for the same address, so asking for a different printer closes
    // the old connection first.
    if (current != null && current.isConnected && deviceAddress == address) return current
    disconnect()
    val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = manager.adapter ?: throw IOException("Bluetooth tidak tersedia.")
    val device = adapter.bondedDevices.firstOrNull { it.address == address }
      ?: throw IOException("Printer tidak ditemukan.")
    adapter.cancelDiscovery()
    // Factories are tried in order: the secure record, then the insecure record, then a reflective
    // createRfcommSocket(1). The first that connects is kept.
    val attempts = listOf<() -> BluetoothSocket>(
      { device.createRfcommSocketToServiceRecord(SPP_UUID) },
      { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
      { device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket }
    )
    var lastError: Exception? = null
    for (attempt in attempts) {
      var next: BluetoothSocket? = null
      try {
        next = attempt()
        next.connect()
        socket = next
        deviceAddress = address
        firstWrite = true
        return next
      } catch (error: Exception) {
        lastError = error
        // Closes a socket that was created but failed to connect, so a failed attempt leaves
        // nothing open. lastError becomes the cause if all three fail.
        try { next?.close() } catch (_: Exception) {}
      }
    }
    throw IOException("Tidak dapat menyambung ke printer Bluetooth.", lastError)
  }

  /**
   * Before Android 12 (S) there is no runtime BLUETOOTH_CONNECT permission, so the check is true
   * there.
   */
  private fun hasConnectPermission() =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

  @SuppressLint("MissingPermission")
  private fun pairedThermalPrinters(): JSONArray {
    val array = JSONArray()
    if (!hasConnectPermission()) return array
    val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = manager.adapter ?: return array
    val devices = adapter.bondedDevices
      .sortedBy { it.name ?: "" }
      .map { device ->
        JSONObject()
          .put("id", device.address)
          .put("name", device.name ?: "Printer Bluetooth")
          .put("connection", "Bluetooth")
      }
    for (device in devices) array.put(device)
    return array
  }

  private fun findPrinterId(requestedId: String): String? {
    val printers = pairedThermalPrinters()
    // A blank id picks the sole bonded device. With zero or two bonded devices it yields null, so
    // the caller reports that the printer was not found.
    if (requestedId.isBlank()) {
      if (printers.length() == 1) return printers.getJSONObject(0).optString("id")
      return null
    }
    for (index in 0 until printers.length()) {
      if (printers.getJSONObject(index).optString("id") == requestedId) {
        return requestedId
      }
    }
    return null
  }

  /**
   * Runs under lock. On any failure it disconnects, and when retry is true it resends the whole
   * payload once over a new connection. A second failure propagates.
   */
  private fun writeData(address: String, data: ByteArray, retry: Boolean) {
    try {
      val output = connectRfcommSocket(address).outputStream
      // The first write on a new connection is preceded by 64 zero bytes.
      if (firstWrite) {
        output.write(ByteArray(64))
        firstWrite = false
      }
      // Send the data in chunks with a short pause between them.
      val chunkSize = 512
      var offset = 0
      // For 1200 bytes this sends 512, 512 and then 176 bytes, with two 10 ms pauses between them
      // and none after the last.
      while (offset < data.size) {
        val next = minOf(offset + chunkSize, data.size)
        output.write(data, offset, next - offset)
        offset = next
        if (offset < data.size) Thread.sleep(10)
      }
      output.flush()
      // Waits after flushing before the lock is released and the next job can write.
      Thread.sleep(100)
    } catch (error: Exception) {
      disconnect()
      if (!retry) throw error
      writeData(address, data, retry = false)
    }
  }

  class KadaraPrintBridge(private val activity: Activity) {
    @JavascriptInterface
    fun requestBluetoothPermission() {
      val mainActivity = activity as? MainActivity ?: return
      mainActivity.runOnUiThread {
        // The request runs on the UI thread and asks for both CONNECT and SCAN. Below S, or once
        // permission is granted, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !mainActivity.hasConnectPermission()) {
          mainActivity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), 4312)
        }
      }
    }

    @JavascriptInterface
    fun hasBluetoothPermission(): Boolean = (activity as? MainActivity)?.hasConnectPermission() ?: false

    @JavascriptInterface
    fun isPrinterConnected(): Boolean {
      val activity = activity as? MainActivity ?: return false
      return synchronized(activity.lock) {
        activity.socket?.isConnected == true
      }
    }

    @JavascriptInterface
    fun listPrinters(): String = ((activity as? MainActivity)?.pairedThermalPrinters() ?: JSONArray()).toString()

    @JavascriptInterface
    fun connectPrinter(address: String): String {
      val result = JSONObject()
      val activity = activity as? MainActivity
      // Failures return {"ok":false,"error":...}. Success returns ok, the resolved id and
      // connected.
      if (activity == null) return result.put("ok", false).put("error", "Printer tidak tersedia.").toString()
      if (!activity.hasConnectPermission()) return result.put("ok", false).put("error", "Izin Bluetooth belum diberikan.").toString()
      return try {
        val target = activity.findPrinterId(address)
          ?: return result.put("ok", false).put("error", "Printer tidak ditemukan.").toString()
        // findPrinterId resolves a blank address, so target may differ from the address that was
        // passed in.
        synchronized(activity.lock) { activity.connectRfcommSocket(target) }
        result.put("ok", true).put("id", target).put("connected", true).toString()
      } catch (error: Exception) {
        result.put("ok", false).put("error", error.message ?: "Tidak dapat menyambung ke printer.").toString()
      }
    }

    @JavascriptInterface
    fun disconnectPrinter(): String {
      val activity = activity as? MainActivity ?: return JSONObject().put("ok", true).toString()
      synchronized(activity.lock) { activity.disconnect() }
      return JSONObject().put("ok", true).put("connected", false).toString()
    }

    @JavascriptInterface
    fun printEscPos(address: String, encodedData: String): String {
      val result = JSONObject()
      val activity = activity as? MainActivity
      if (activity == null) return result.put("ok", false).put("error", "Printer tidak tersedia.").toString()
      if (!activity.hasConnectPermission()) return result.put("ok", false).put("error", "Izin Bluetooth belum diberikan.").toString()
      return try {
        val data = Base64.decode(encodedData, Base64.DEFAULT)
        // A failed limit check (empty, or more than 131072 bytes) or invalid Base64 throws
        // IllegalArgumentException, which the catch below turns into an error result.
        require(data.isNotEmpty() && data.size <= 128 * 1024)
        val target = activity.findPrinterId(address)
          ?: return result.put("ok", false).put("error", "Printer tidak ditemukan.").toString()
        synchronized(activity.lock) { activity.writeData(target, data, retry = true) }
        result.put("ok", true).toString()
      } catch (error: Exception) {
        // Any failure, including a bad payload, drops the current connection, so the next print
        // reconnects.
        synchronized(activity.lock) { activity.disconnect() }
        result.put("ok", false).put("error", error.message ?: "Gagal mengirim struk ke printer.").toString()
      }
    }

    @JavascriptInterface
    fun printHtml(html: String, jobName: String) {
      // Blank or oversized HTML (more than 1,000,000 chars) is dropped silently, because this
      // method returns nothing to report an error.
      if (html.isBlank() || html.length > 1_000_000) return
      val activity = activity as? MainActivity ?: return
      activity.runOnUiThread {
        // A fresh offscreen WebView is used per job, held by the activity until PrintWebViewClient
        // starts the print once loading finishes.
        val webView = WebView(activity)
        activity.printWebViews += webView
        webView.webViewClient = PrintWebViewClient(activity, jobName)
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultFontSize = 16
        webView.settings.textZoom = 100
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
      }
    }
  }

  companion object {
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}

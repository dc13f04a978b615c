/*
 * Tests the activity's Bluetooth print bridge the way the web front end calls it, using
 * Robolectric's simulated adapter and sockets. Each test launches the activity, takes the bridge
 * from its web view and turns the adapter on. Permissions and bonded printers are then set per
 * test, since the bridge's answers depend on both. Connected tests read the printer's end of the
 * activity's socket to check the exact bytes sent: a 64-byte zero preamble once per connection,
 * then each job's decoded payload.
 */
package studio.talralix.kadara

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Base64
import java.io.DataInputStream
import java.io.IOException
import java.io.PipedOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BluetoothPrintTest {
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var bridge: MainActivity.KadaraPrintBridge
  /**
   * This is a getter, not a stored value, so every use asks for the default adapter again.
   */
  private val adapter get() = BluetoothAdapter.getDefaultAdapter()

  @Before
  fun start() {
    controller = launch()
    bridge = bridgeOf(controller.get()) as MainActivity.KadaraPrintBridge
    adapter.enable()
  }

  private fun grant() = shadowOf(controller.get().application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)

  /** Bonds one printer per name, at addresses 00:00:00:00:00:01, :02, ... in order. */
  private fun pair(vararg names: String?): List<String> {
    // The index becomes a single digit, so only up to nine names give valid addresses;
    // setBondedDevices then replaces the whole bonded set.
    val devices = names.mapIndexed { index, name ->
      adapter.getRemoteDevice("00:00:00:00:00:0${index + 1}").also { shadowOf(it).setName(name) }
    }
    shadowOf(adapter).setBondedDevices(devices.toSet())
    return devices.map { it.address }
  }

  /** Grants the permissions, bonds one printer and connects to it. */
  private fun connectedPrinter(): String {
    grant()
    val (address) = pair("P58")
    bridge.connectPrinter(address)
    return address
  }

  /** The socket that the activity holds: the printer's end of the connection. */
  private fun socket() =
    MainActivity::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(controller.get()) as BluetoothSocket

  /**
   * The shadow's sink carries what the bridge writes to the socket. readFully blocks until exactly
   * size bytes have arrived, so it can wait for a job sent from another thread.
   */
  private fun received(socket: BluetoothSocket, size: Int) =
    ByteArray(size).also { DataInputStream(shadowOf(socket).outputStreamSink).readFully(it) }

  /**
   * Bytes cycle from 1 to 250 (index 249 gives 250, index 250 gives 1) and are never zero, so
   * payload bytes cannot be mistaken for the zero preamble.
   */
  private fun payload(size: Int) = ByteArray(size) { (it % 250 + 1).toByte() }

  private fun base64(data: ByteArray) = Base64.encodeToString(data, Base64.DEFAULT)

  @Test
  fun permissionIsAskedUntilConnectIsGranted() {
    assertFalse(bridge.hasBluetoothPermission())
    bridge.requestBluetoothPermission()
    val request = shadowOf(controller.get()).lastRequestedPermission
    assertEquals(4312, request.requestCode)
    assertArrayEquals(arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions)
    grant()
    assertTrue(bridge.hasBluetoothPermission())
    bridge.requestBluetoothPermission()
    // Once permission is held, a second request asks for nothing new, so the last recorded request
    // stays the very same object.
    assertSame(request, shadowOf(controller.get()).lastRequestedPermission)
  }

  @Test
  fun listPrintersSortsBondedDevicesByNameUnnamedFirst() {
    pair("Zeta", null, "Alpha")
    assertEquals("[]", bridge.listPrinters())
    grant()
    // The unnamed device shows as Printer Bluetooth yet comes before Alpha, so the sort uses the
    // raw name with a missing name first, not the shown name.
    assertEquals(
      """[{"id":"00:00:00:00:00:02","name":"Printer Bluetooth","connection":"Bluetooth"},""" +
        """{"id":"00:00:00:00:00:03","name":"Alpha","connection":"Bluetooth"},""" +
        """{"id":"00:00:00:00:00:01","name":"Zeta","connection":"Bluetooth"}]""",
      bridge.listPrinters()
    )
  }

  @Test
  fun connectByAddressOrBlankForTheOnlyPrinter() {
    grant()
    val (address) = pair("P58")
    val connected = """{"ok":true,"id":"$address","connected":true}"""
    assertEquals(connected, bridge.connectPrinter(address))
    // A blank address resolves to the single bonded printer, and the reply still gives that
    // printer's real address as its id.
    assertEquals(connected, bridge.connectPrinter(""))
  }

  @Test
  fun connectErrors() {
    val (address) = pair("A", "B")
    assertEquals("""{"ok":false,"error":"Izin Bluetooth belum diberikan."}""", bridge.connectPrinter(address))
    grant()
    val notFound = """{"ok":false,"error":"Printer tidak ditemukan."}"""
    // With two printers bonded, a blank address cannot pick one and counts as not found, the same
    // as an address that is not bonded.
    assertEquals(notFound, bridge.connectPrinter(""))
    assertEquals(notFound, bridge.connectPrinter("00:00:00:00:00:09"))
  }

  @Test
  fun connectionStateFollowsConnectAndDisconnect() {
    grant()
    val (address) = pair("P58")
    assertFalse(bridge.isPrinterConnected())
    bridge.connectPrinter(address)
    assertTrue(bridge.isPrinterConnected())
    bridge.disconnectPrinter()
    assertFalse(bridge.isPrinterConnected())
  }

  @Test
  fun disconnectAndDestroyCloseTheSocket() {
    val address = connectedPrinter()
    val first = socket()
    assertEquals("""{"ok":true,"connected":false}""", bridge.disconnectPrinter())
    assertFalse(first.isConnected)
    bridge.connectPrinter(address)
    val second = socket()
    controller.pause().stop().destroy()
    assertFalse(second.isConnected)
  }

  @Test
  fun printEscPosSendsZeroPreambleOncePerConnectionThenPayload() {
    val address = connectedPrinter()
    val first = payload(1200)
    val second = payload(300)
    // The pipe holds 1024 bytes, so the printer side reads while the jobs are sent.
    var data = ByteArray(0)
    // Reading starts before the first send: 64 preamble bytes plus 1200 and 300 payload bytes make
    // 1564 in all, far more than the pipe buffers.
    val reader = Thread { data = received(socket(), 64 + 1200 + 300) }.apply { start() }
    assertEquals("""{"ok":true}""", bridge.printEscPos(address, base64(first)))
    assertEquals("""{"ok":true}""", bridge.printEscPos(address, base64(second)))
    // The join has a time limit, so if the bridge sends too little, data stays empty and the
    // comparison fails instead of the test hanging.
    reader.join(10_000)
    assertArrayEquals(ByteArray(64) + first + second, data)
    // Nothing is left unread, so the second job did not bring a second preamble.
    assertEquals(0, shadowOf(socket()).outputStreamSink.available())
  }

  @Test
  fun printEscPosErrorsLeaveNoConnection() {
    grant()
    val (address) = pair("P58")
    // Both an empty string and a string that is not Base64 fail, and each time the bridge drops
    // the connection it had just made.
    for (encoded in listOf("", "@@not base64@@")) {
      bridge.connectPrinter(address)
      assertTrue(bridge.printEscPos(address, encoded).startsWith("""{"ok":false,"error":"""))
      assertFalse(bridge.isPrinterConnected())
    }
  }

  @Test
  fun printEscPosResendsWholeJobOnFreshConnectionAfterFailedWrite() {
    val address = connectedPrinter()
    val broken = socket()
    shadowOf(broken).setOutputStream(object : PipedOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) = throw IOException("broken pipe")
    })
    val data = payload(200)
    // The job still succeeds: the bridge closes the broken socket and connects again, and the new
    // socket receives the preamble and the whole payload from its start.
    assertEquals("""{"ok":true}""", bridge.printEscPos(address, base64(data)))
    assertNotSame(broken, socket())
    assertFalse(broken.isConnected)
    assertArrayEquals(ByteArray(64) + data, received(socket(), 64 + 200))
  }
}

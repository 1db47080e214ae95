// Stands in for the radio: a CP2105 dual USB-UART bridge (vendor 0x10C4, product 0xEA70; interface 0
// CAT, interface 1 keying by DTR/RTS) with a Yaesu-style rig behind it. Robolectric's
// UsbDeviceConnection shadow fills no control-transfer buffers and reads no bulk IN, so
// Cp2105Connection replaces it (@Config(shadows = [Cp2105Connection::class])).
package com.aldavo.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** The rig: keeps its state and answers CAT commands from it; records the key line's changes. */
class SimulatedRig(
    /** Digits of an FA;/FB; reply: 9 for the FTDX10, 11 for Kenwood-style INI profiles. */
    private val digits: Int = 9,
    private val identity: String = "ID0761;",
) {
    @Volatile var frequencyA = 14_074_000L
    @Volatile var frequencyB = 7_030_000L
    /** 0 = VFO A, 1 = VFO B. */
    @Volatile var vfo = 0
    /** Yaesu mode code: '3' CW-U, '7' CW-L, '2' USB ... */
    @Volatile var mode = '3'
    @Volatile var transmitting = false
    @Volatile var split = false
    /** The CAT port's serial settings: SET_BAUDRATE's rate and SET_LINE_CTL's value. */
    @Volatile var baud = 0
    @Volatile var lineControl = 0
    /** CAT commands received. */
    @Volatile var commands = 0
    /** Commands the rig leaves unanswered. */
    val silent = mutableSetOf<String>()
    /** Modem-status bits (DTR 1, RTS 2) of interfaces 0 and 1. */
    private val lines = IntArray(2)
    /** Changes of interface 1's lines: System.nanoTime() and the new bits. */
    val keyTimeline = mutableListOf<Pair<Long, Int>>()
    private val replies = mutableListOf<Byte>()

    private fun hz(value: Long) = value.toString().padStart(digits, '0')

    fun answer(command: String): String? = if (command in silent) null else when (command) {
        "ID;" -> identity
        "FA;" -> "FA${hz(frequencyA)};"
        "FB;" -> "FB${hz(frequencyB)};"
        "VS;" -> "VS$vfo;"
        "MD0;" -> "MD0$mode;"
        "MD;" -> "MD$mode;"
        "TX;" -> "TX${if (transmitting) 1 else 0};"
        "ST;" -> "ST${if (split) 1 else 0};"
        "IF;" -> "IF001${(if (vfo == 0) frequencyA else frequencyB).toString().padStart(9, '0')}+00000" +
            "0${mode}00000;"
        "KP;" -> "KP20;"
        "EX020115;", "EX020118;" -> "${command.dropLast(1)}0;"
        else -> null
    }

    @Synchronized fun write(iface: Int, bytes: ByteArray) {
        if (iface != 0) return
        commands++
        answer(String(bytes, Charsets.US_ASCII))?.let { replies += it.toByteArray().toList() }
    }

    @Synchronized fun read(iface: Int, buffer: ByteArray, length: Int): Int {
        if (iface != 0) return 0
        val count = minOf(length, replies.size)
        repeat(count) { buffer[it] = replies.removeAt(0) }
        return count
    }

    /** SET_MHS: the high byte masks the bits of the low byte that are written. */
    @Synchronized fun setLines(iface: Int, value: Int) {
        val mask = value shr 8
        val bits = lines[iface] and mask.inv() or (value and mask and 0xFF)
        if (iface == 1 && bits != lines[iface]) keyTimeline += System.nanoTime() to bits
        lines[iface] = bits
    }

    @Synchronized fun lines(iface: Int) = lines[iface]
}

@Implements(UsbDeviceConnection::class)
class Cp2105Connection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        val rig = RadioStandIn.rig ?: return -1
        return when (request) {
            // IFC_ENABLE, PURGE
            0x00, 0x12 -> length
            // SET_BAUDRATE (little-endian), SET_LINE_CTL
            0x1E -> { rig.baud = ByteBuffer.wrap(buffer!!).order(ByteOrder.LITTLE_ENDIAN).int; length }
            0x03 -> { rig.lineControl = value; length }
            // SET_MHS
            0x07 -> { rig.setLines(index, value); length }
            // GET_MDMSTS
            0x08 -> { buffer!![0] = rig.lines(index).toByte(); 1 }
            else -> -1
        }
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val rig = RadioStandIn.rig ?: return -1
        // Endpoint number 1 serves interface 0, number 2 interface 1.
        val iface = endpoint.endpointNumber - 1
        if (endpoint.direction == 0x80) return rig.read(iface, buffer, length)
        rig.write(iface, buffer.copyOf(length))
        return length
    }
}

object RadioStandIn {
    @Volatile var rig: SimulatedRig? = null

    /** Lists a CP2105 with [rig] behind it in the UsbManager, permission granted. */
    fun attach(context: Context, rig: SimulatedRig): UsbDevice {
        this.rig = rig
        val interfaces = (0..1).map { id ->
            UsbInterface(id, 0, "CP2105 ${if (id == 0) "Enhanced" else "Standard"}", 0xFF, 0, 0).apply {
                // Bulk (attributes 2) IN and OUT endpoints numbered id + 1.
                setEndpoints(arrayOf(UsbEndpoint(0x81 + id, 2, 64, 0), UsbEndpoint(0x01 + id, 2, 64, 0)))
            }
        }
        val configuration = UsbConfiguration(1, "CP2105", 0x80, 50).apply { setInterfaces(interfaces.toTypedArray()) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x10C4, 0xEA70, 0, 0, 0, "Silicon Labs", "CP2105 Dual USB to UART Bridge",
            "1.0", arrayOf(configuration), "RIG0001", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "RIG0001"
        })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }
}

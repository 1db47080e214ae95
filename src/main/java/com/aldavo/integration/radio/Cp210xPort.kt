/*
 * Runs one interface of a CP210x USB-serial bridge as a CAT port. open checks and claims the
 * interface and enables it. Unless the port is opened for keying, it also sets the baud rate and
 * line format and purges buffers. If any of these steps fails, open closes the port, so it returns
 * only after every step has succeeded. Reads and writes use the interface's bulk endpoints, and
 * DTR and RTS are set or read through vendor control requests. close disables the interface, then
 * releases and closes the connection.
 */
package com.aldavo.integration.radio

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.aldavo.rig.CatPort
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Cp210xPort private constructor(
    private val connection: UsbDeviceConnection,
    private val iface: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint
) : CatPort, Closeable {
    override suspend fun write(bytes: ByteArray) {
        // A short or failed transfer throws rather than being retried. The timeout is 250 ms.
        val written = connection.bulkTransfer(output, bytes, bytes.size, 250)
        if (written != bytes.size) throw IOException("Неполная запись USB CAT")
    }

    /**
     * A negative result from a timeout or error is reported as zero bytes read.
     */
    override suspend fun read(buffer: ByteArray, timeoutMs: Int): Int =
        connection.bulkTransfer(input, buffer, buffer.size, timeoutMs).coerceAtLeast(0)

    // SET_MHS: the high byte is the write mask, the low byte the line state
    fun setLine(line: ControlLine, asserted: Boolean) {
        // Example: asserting RTS sends 2 shl 8 or 2 = 0x0202, and releasing it sends 0x0200, so
        // only that line changes.
        val value = line.bit shl 8 or if (asserted) line.bit else 0
        control(7, value, timeout = 100)
    }

    // GET_MDMSTS: vendor, interface, device-to-host
    fun lineState(line: ControlLine): Boolean {
        val state = ByteArray(1)
        val ok = connection.controlTransfer(
            0xC1, 0x08, 0, iface.id, state, 1, 100
        )
        if (ok != 1) throw IOException("CP210x не вернул состояние ${line.name}")
        // Infix and binds tighter than !=, so this tests the line's bit in the status byte.
        return state[0].toInt() and line.bit != 0
    }

    // Vendor request to the interface, host-to-device
    private fun control(
        request: Int,
        value: Int,
        data: ByteArray? = null,
        timeout: Int = 250
    ) {
        val size = data?.size ?: 0
        val ok = connection.controlTransfer(
            0x41, request, value, iface.id, data, size, timeout
        )
        // Any result other than the data length (0 when there is no data) counts as rejection.
        if (ok != size) throw IOException("CP210x: запрос 0x${request.toString(16)} отклонён")
    }

    override fun close() {
        // Disabling is best effort, so its failure does not stop the release and the close.
        runCatching { control(0, 0) }
        try {
            connection.releaseInterface(iface)
        } finally {
            connection.close()
        }
    }

    companion object {
        internal const val vendor = 0x10C4
        private const val single = 0xEA60
        internal const val dual = 0xEA70

        fun interfaces(device: UsbDevice) = (0 until device.interfaceCount)
            .map(device::getInterface)

        fun dual(device: UsbDevice) =
            device.vendorId == vendor && device.productId == dual

        fun ports(device: UsbDevice): List<UsbInterface> {
            // Only the single and dual product IDs from this vendor are accepted.
            if (device.vendorId != vendor || device.productId !in setOf(single, dual)) {
                return emptyList()
            }
            // An interface qualifies only if it has vendor class 0xFF and alternate setting 0, has
            // exactly one bulk endpoint in each direction, and has id 0, or id 0 or 1 on the dual
            // chip.
            return interfaces(device).filter {
                it.interfaceClass == 0xFF &&
                    it.alternateSetting == 0 &&
                    bulk(it, UsbConstants.USB_DIR_IN) != null &&
                    bulk(it, UsbConstants.USB_DIR_OUT) != null &&
                    it.id in if (dual(device)) 0..1 else 0..0
            }
        }

        /**
         * Returns null when the interface has no bulk endpoint in that direction or has more than
         * one.
         */
        private fun bulk(iface: UsbInterface, direction: Int) = (0 until iface.endpointCount)
            .map(iface::getEndpoint)
            .singleOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction
            }

        fun open(
            manager: UsbManager,
            device: UsbDevice,
            id: Int,
            config: SerialConfig,
            keying: Boolean = false
        ): Cp210xPort {
            val iface = ports(device).singleOrNull { it.id == id }
                ?: throw IOException("USB serial-интерфейс недоступен")
            // Keying needs the dual chip's interface 1. This check comes before openDevice, so
            // nothing has to be cleaned up when it fails.
            if (keying && (!dual(device) || id != 1)) {
                throw IOException("Требуется Standard COM, интерфейс 1")
            }
            val conn = manager.openDevice(device)
                ?: throw IOException("Не удалось открыть USB-устройство")
            if (!conn.claimInterface(iface, false)) {
                // The connection is closed here because no port owns it yet.
                conn.close()
                throw IOException("USB-интерфейс занят")
            }
            // ports already required both endpoints, so these checks hold for any interface that
            // reaches this point.
            val inEndpoint = requireNotNull(bulk(iface, UsbConstants.USB_DIR_IN))
            val outEndpoint = requireNotNull(bulk(iface, UsbConstants.USB_DIR_OUT))
            val port = Cp210xPort(conn, iface, inEndpoint, outEndpoint)
            try {
                // IFC_ENABLE
                port.control(0, 1)
                // In keying mode the baud rate, line format and purge are skipped, and only
                // IFC_ENABLE is sent.
                if (!keying) {
                    val rate = ByteBuffer.allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(config.baud)
                        .array()
                    // SET_BAUDRATE
                    port.control(0x1E, 0, rate)
                    // Example: 8 data bits, parity code 0 and one stop bit give 0x0800. Two stop
                    // bits add 2, and any other stop value is sent as one.
                    val line = config.bits shl 8 or
                        (config.parity.code shl 4) or
                        if (config.stop == 2) 2 else 0
                    // SET_LINE_CTL
                    port.control(3, line)
                    // PURGE all buffers
                    port.control(0x12, 0x0F)
                }
                return port
            } catch (error: Exception) {
                // Closing here disables the interface and frees the connection before the original
                // error is rethrown.
                port.close()
                throw error
            }
        }
    }
}

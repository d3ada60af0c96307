/*
 * Sends receipt text straight to a printer as raw bytes. printDirect checks that the entity is an
 * enabled printer and encodes the text to ESC/POS bytes with EscPosTextEncoder. It then dispatches
 * on the upper-cased transport to the LAN, USB or Bluetooth writer. Each writer opens its channel,
 * writes the whole byte array and closes the channel even when a step fails. Errors raised inside
 * the block, validation included, come back as a failed Result rather than a thrown exception, and
 * the blocking I/O runs on the IO dispatcher.
 */
package com.lanvotro.lite.print

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import com.lanvotro.lite.data.HardwareDeviceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/** Le mode SYSTEM passe par le service d'impression Android ; ce moteur pilote directement les imprimantes LAN, USB et Bluetooth. */
object HybridPrinterEngine {

    /**
     * Action set on the intent that printUsb wraps in a PendingIntent, so Android's USB permission
     * answer is broadcast to this app's package under this action.
     */
    const val ACTION_USB_PERMISSION = "com.lanvotro.lite.app.PRINT_USB_PERMISSION"

    suspend fun printDirect(
        context: Context,
        device: HardwareDeviceEntity,
        receiptText: String,
        paperWidthMm: Int = 80,
        documentKind: String = "RECEIPT",
        fontMode: String = "AUTO"
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            require(device.deviceType == "PRINTER") { "Le périphérique sélectionné n'est pas une imprimante" }
            require(device.enabled) { "Imprimante inactive" }
            val bytes = EscPosTextEncoder.encode(
                receiptText,
                paperWidthMm,
                device.capabilityCsv,
                documentKind,
                fontMode
            )
            // Matching ignores case, so "lan" and "Lan" both reach printLan. SYSTEM is rejected
            // because it goes through the Android print service, and any other value fails.
            when (device.transport.uppercase()) {
                "SYSTEM" -> error("Le mode SYSTEM doit être envoyé au service d'impression Android")
                "LAN" -> printLan(device.endpoint, bytes)
                "USB" -> printUsb(context, device.endpoint, bytes)
                "BLUETOOTH" -> printBluetooth(context, device.endpoint, bytes)
                else -> error("Transport d'impression directe non pris en charge : ${device.transport}")
            }
        }
    }

    private fun requireBluetoothConnect(context: Context) {
        // The runtime BLUETOOTH_CONNECT check applies only from API 31; on older versions it is
        // skipped entirely.
        if (Build.VERSION.SDK_INT >= 31 &&
            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            error("Autorisation Bluetooth requise dans WOLO avant l'impression directe")
        }
    }

    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * The lint suppression relies on requireBluetoothConnect being called before any adapter or
     * socket call.
     */
    @SuppressLint("MissingPermission")
    private fun printBluetooth(context: Context, endpoint: String, bytes: ByteArray) {
        requireBluetoothConnect(context)
        val address = endpoint.substringAfter("bt://", endpoint).trim()
        require(BluetoothAdapter.checkBluetoothAddress(address)) {
            "Adresse Bluetooth invalide. Sélectionnez une imprimante appairée."
        }
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: error("Bluetooth indisponible sur cet appareil")
        require(adapter.isEnabled) { "Bluetooth désactivé" }
        val remote = adapter.getRemoteDevice(address)
        val socket = remote.createRfcommSocketToServiceRecord(sppUuid)
        // Connecting inside the try lets the finally block close the socket even when connect
        // itself throws.
        try {
            socket.connect()
            socket.outputStream.use { output ->
                output.write(bytes)
                output.flush()
            }
        } finally {
            // runCatching keeps a failure while closing from replacing the exception thrown by
            // connect or write.
            runCatching { socket.close() }
        }
    }

    private fun printLan(endpoint: String, bytes: ByteArray) {
        val target = NetworkPrinterEndpoint.parse(endpoint)
        Socket().use { socket ->
            socket.connect(InetSocketAddress(target.host, target.port), 5000)
            socket.soTimeout = 5000
            socket.getOutputStream().use { output ->
                output.write(bytes)
                output.flush()
            }
        }
    }

    private fun printUsb(context: Context, endpoint: String, bytes: ByteArray) {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: error("Service USB Android indisponible")
        val device = UsbPrinterDiscovery.findDevice(manager, endpoint)
            ?: error("Imprimante USB absente. Rebranchez-la puis relancez la détection.")

        // Android grants permission asynchronously through a dialog, so this attempt requests it
        // and then fails. The user must start the print again after allowing the device.
        if (!manager.hasPermission(device)) {
            // From API 31 a mutability flag is mandatory, and MUTABLE lets the system add the
            // device and grant-result extras to the intent.
            val flags = if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pending = PendingIntent.getBroadcast(
                context,
                device.deviceId,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                flags
            )
            manager.requestPermission(device, pending)
            error("Autorisation USB demandée par Android. Autorisez l'imprimante puis relancez l'impression.")
        }

        // first is the interface to claim; second is the endpoint that writeUsb sends through.
        val pair = UsbPrinterDiscovery.findPrinterInterface(device)
            ?: error("Interface USB Printer Class introuvable")
        val connection = manager.openDevice(device) ?: error("Ouverture de l'imprimante USB impossible")
        try {
            // force = true lets the claim detach a kernel driver already bound to the interface.
            require(connection.claimInterface(pair.first, true)) {
                "Impossible de prendre le contrôle de l'interface USB"
            }
            writeUsb(connection, pair.second, bytes)
        } finally {
            runCatching { connection.releaseInterface(pair.first) }
            runCatching { connection.close() }
        }
    }

    /**
     * Sends the bytes in chunks of at most 4096 bytes, with a 5000 ms timeout per transfer. It
     * advances by the count actually sent, so a partial transfer resends the remainder. For
     * example, 10000 bytes that are fully accepted go out as 4096, 4096 and 1808. A negative count
     * throws, and printDirect turns that into a failed Result.
     */
    private fun writeUsb(connection: UsbDeviceConnection, endpoint: UsbEndpoint, bytes: ByteArray) {
        var offset = 0
        val chunkSize = 4096
        while (offset < bytes.size) {
            val end = minOf(offset + chunkSize, bytes.size)
            val chunk = bytes.copyOfRange(offset, end)
            val sent = connection.bulkTransfer(endpoint, chunk, chunk.size, 5000)
            require(sent >= 0) { "Échec d'écriture USB" }
            offset += sent
        }
    }
}

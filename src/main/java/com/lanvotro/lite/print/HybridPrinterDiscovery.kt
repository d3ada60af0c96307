/*
 * Lists printer candidates for a transport name: bonded Bluetooth devices, or attached USB devices
 * that expose a printer interface. Each candidate is a PrinterCandidate tagged ESC_POS. An unknown
 * transport, a missing permission, a missing adapter or a missing USB service each yield an empty
 * list instead of an error.
 */
package com.lanvotro.lite.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build

object HybridPrinterDiscovery {
    fun discover(context: Context, transport: String): List<PrinterCandidate> = when (transport.uppercase()) {
        "BLUETOOTH" -> bluetoothBonded(context)
        "USB" -> usb(context)
        else -> emptyList()
    }

    private fun bluetoothBonded(context: Context): List<PrinterCandidate> {
        // From API 31 onward, reading bonded devices needs BLUETOOTH_CONNECT, so without it no
        // devices are listed.
        if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return emptyList()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        // Any exception while reading or mapping bonded devices becomes an empty list.
        return runCatching {
            adapter.bondedDevices.sortedBy { (it.name ?: "").lowercase() }.map { d ->
                val name = d.name ?: ""
                // Unnamed devices get a label built from the last five address characters, which
                // are the final two octets with their colon.
                val label = if (name.isBlank()) "Bluetooth ${d.address.takeLast(5)}" else name
                PrinterCandidate("BLUETOOTH", d.address, label, "BT-${d.address.replace(":", "").takeLast(6)}", "ESC_POS")
            }
        }.getOrDefault(emptyList())
    }

    private fun usb(context: Context): List<PrinterCandidate> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        // Only devices for which findPrinterInterface returns non-null are kept, and sorting by
        // device name keeps the order stable; the address packs vendor id, product id and device
        // name.
        return usbManager.deviceList.values
            .filter { UsbPrinterDiscovery.findPrinterInterface(it) != null }
            .sortedBy { it.deviceName }
            .map { d ->
                PrinterCandidate("USB", "usb://${d.vendorId}:${d.productId}:${d.deviceName}", d.productName ?: "USB ${d.vendorId}:${d.productId}", "USB-${d.vendorId}-${d.productId}", "ESC_POS")
            }
    }
}

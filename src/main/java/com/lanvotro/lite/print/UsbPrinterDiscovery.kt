/*
 * Finds an attached USB printer from an endpoint string and picks the interface and bulk OUT
 * endpoint to write to. findDevice parses the string into optional vendor, product and device-name
 * filters, then scans the UsbManager's device list. It accepts a device only when
 * findPrinterInterface returns a pair for it, so that helper also gives the write target for any
 * device findDevice returns.
 */
package com.lanvotro.lite.print

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

internal object UsbPrinterDiscovery {

    fun findDevice(manager: UsbManager, endpoint: String): UsbDevice? {
        val fields = endpoint.substringAfter("usb://", endpoint).split(":", limit = 3)
        // A missing or non-numeric field becomes null and then matches any device.
        val vendorId = fields.getOrNull(0)?.toIntOrNull()
        val productId = fields.getOrNull(1)?.toIntOrNull()
        val deviceName = fields.getOrNull(2)
        // Returns the first match in the device list's iteration order, or null if none qualifies.
        return manager.deviceList.values.firstOrNull { device ->
            (vendorId == null || device.vendorId == vendorId) &&
                (productId == null || device.productId == productId) &&
                (deviceName.isNullOrBlank() || device.deviceName == deviceName) &&
                findPrinterInterface(device) != null
        }
    }

    fun findPrinterInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)
            // A printer class on the whole device lets every one of its interfaces qualify.
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_PRINTER &&
                device.deviceClass != UsbConstants.USB_CLASS_PRINTER
            ) continue

            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val usbEndpoint = usbInterface.getEndpoint(endpointIndex)
                // Takes the first bulk OUT endpoint; the method returns null if no qualifying
                // interface has one.
                if (usbEndpoint.direction == UsbConstants.USB_DIR_OUT &&
                    usbEndpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                ) {
                    return usbInterface to usbEndpoint
                }
            }
        }
        return null
    }
}

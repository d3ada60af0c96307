package com.lanvotro.lite.data

/**
 * A production ticket ready to print: its text, the document code and the receipt layout it
 * prints with.
 */
data class RestaurantProductionPrintJob(
    val ticketId: String,
    val documentCode: String,
    val text: String,
    val paperWidthMm: Int,
    val fontMode: String,
)

/**
 * The printer is null when no printer is configured at all; the job then goes to Android's print
 * service.
 */
data class RestaurantProductionPrintPreparation(
    val printer: HardwareDeviceEntity?,
    val job: RestaurantProductionPrintJob,
)

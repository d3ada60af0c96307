package com.lanvotro.lite.print

internal data class NetworkPrinterEndpoint(
    val host: String,
    val port: Int
) {
    companion object {
        fun parse(value: String): NetworkPrinterEndpoint {
            val clean = value.trim()
                .removePrefix("tcp://")
                .removePrefix("socket://")
                .removePrefix("raw://")
            require(clean.isNotBlank()) { "Adresse réseau requise (ex. 192.0.2.50:9100)" }

            val separator = clean.lastIndexOf(':')
            val host: String
            val port: Int
            if (separator > 0 && clean.substring(separator + 1).toIntOrNull() != null) {
                host = clean.substring(0, separator).trim().removePrefix("[").removeSuffix("]")
                port = clean.substring(separator + 1).toInt()
            } else {
                host = clean
                port = 9100
            }
            require(host.isNotBlank()) { "Hôte réseau invalide" }
            // Rejects numeric but out-of-range ports such as 0 or 70000.
            require(port in 1..65_535) { "Port réseau invalide" }
            return NetworkPrinterEndpoint(host, port)
        }
    }
}

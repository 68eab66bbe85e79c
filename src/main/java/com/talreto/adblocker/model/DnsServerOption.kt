/*
 * Lists the preset upstream DNS resolvers with display text and address, all using the default
 * port 53, and maps a stored IP string back to its entry.
 */
package com.talreto.adblocker.model

/**
 * Sistemde desteklenen önceden tanımlı DNS sunucu seçenekleri.
 */
enum class DnsServerOption(val title: String, val description: String, val ipAddress: String, val port: Int = 53) {
    /**
     * Also the fallback fromIp returns for any address it does not recognize.
     */
    CLOUDFLARE(
        title = "Cloudflare (1.1.1.1)",
        description = "Dünyanın en hızlı ve gizlilik odaklı genel DNS sunucusu",
        ipAddress = "1.1.1.1"
    ),
    GOOGLE(
        title = "Google DNS (8.8.8.8)",
        description = "Yüksek güvenilirlik ve küresel erişilebilirlik",
        ipAddress = "8.8.8.8"
    ),
    QUAD9(
        title = "Quad9 (9.9.9.9)",
        description = "Zararlı yazılım ve oltalama (phishing) korumalı DNS",
        ipAddress = "9.9.9.9"
    ),
    ADGUARD(
        title = "AdGuard DNS (94.140.14.14)",
        description = "Sunucu tarafında ek reklam ve izleme filtreleme",
        ipAddress = "94.140.14.14"
    );

    companion object {
        fun fromIp(ip: String): DnsServerOption {
            return entries.find { it.ipAddress == ip } ?: CLOUDFLARE
        }
    }
}

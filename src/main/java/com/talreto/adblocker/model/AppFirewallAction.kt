package com.talreto.adblocker.model

/**
 * Uygulama bazında uygulanacak güvenlik onay eylemleri.
 */
enum class AppFirewallAction {
    /**
     * Declaration order fixes each entry's ordinal and position in entries.
     */
    FILTER_ADS,       // Standart listeyle reklamları filtrele
    BLOCK_COMPLETELY, // Uygulamanın tüm DNS isteklerini bloke et (Engelle)
    ALLOW_ALL         // Tüm sistem filtrelerinden muaf tut (Beyaz Liste)
}

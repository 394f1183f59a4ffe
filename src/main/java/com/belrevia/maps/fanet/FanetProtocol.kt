package com.belrevia.maps.fanet

import java.util.UUID

/**
 * Протокол, общий для приём- и вещательной сторон: UUID сервиса и характеристики FANET,
 * типы полезной нагрузки и параметры политики ретрансляции.
 */
object FanetProtocol {
    /**
     * The receiving and broadcasting sides must use the same UUID strings, or they will not find
     * each other's service and characteristic.
     */
    const val FANET_SERVICE_UUID = "00001819-0000-1000-8000-00805f9b34fb"
    const val FANET_CHAR_UUID    = "fec81438-cb89-4c37-93d0-badfced4376e"

    val FANET_SERVICE: UUID = UUID.fromString(FANET_SERVICE_UUID)
    val FANET_CHAR: UUID    = UUID.fromString(FANET_CHAR_UUID)

    /** Типы полезной нагрузки FANET */
    const val TYPE_AIR = 1
    const val TYPE_NAME = 2
    const val TYPE_SERVICE = 4
    const val TYPE_GROUND = 7
    const val TYPE_THERMAL = 9

    /** Период повторной рассылки имени. */
    const val NAME_PERIOD_MS = 120_000L

    /** Время жизни записи о соседе. */
    const val NEIGHBOR_TTL_MS = 2 * 3_600_000L

    /** Окно «активности» соседей для решения о ретрансляции. */
    const val NEIGHBOR_ACTIVE_WINDOW_MS = 90_000L

    /** Максимальный возраст собственной позиции, пригодной для логики ретрансляции. */
    const val FIX_MAX_AGE_MS = 60_000L

    // ── Параметры политики ретрансляции (значения по умолчанию) ─────────────────────────
    const val RELAY_MIN_KM         = 5.0
    /**
     * Relaying is skipped when more active neighbours than this are seen (strictly greater), so a
     * busy airspace is not flooded with extra copies.
     */
    const val RELAY_MAX_NEIGHBORS  = 10
    const val RELAY_MIN_INTERVAL_MS = 1_000L
    /** Окно подавления дублей одного отправителя. */
    const val RELAY_DEDUP_WINDOW_MS = 10_000L

    /** Преобразует 24-битный FANET-адрес в hex из 6 символов. */
    fun addrHex(a: Int): String =
        (a.toLong() and 0xFFFFFFL).toString(16).padStart(6, '0')
}

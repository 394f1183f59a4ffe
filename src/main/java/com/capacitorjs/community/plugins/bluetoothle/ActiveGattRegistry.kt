package com.capacitorjs.community.plugins.bluetoothle

import java.util.Collections

/**
 * Реестр активных [Device] — GATT-клиентов.
 *
 * LinkedHashSet под synchronizedSet: итерация идёт под synchronized(devices).
 */
object ActiveGattRegistry {
    /**
     * Insertion order is kept, so firstConnected returns the earliest still-registered Device; any
     * iteration must hold synchronized(devices).
     */
    private val devices: MutableSet<Device> =
        Collections.synchronizedSet(LinkedHashSet())

    /** Зарегистрировать Device. */
    fun add(d: Device) {
        // Set semantics: adding the same Device twice keeps one entry.
        devices.add(d)
    }

    /** Снять Device. */
    fun remove(d: Device) {
        devices.remove(d)
    }

    /** Активный Device по id (точное совпадение). null если не найден. */
    fun byId(id: String): Device? =
        synchronized(devices) { devices.firstOrNull { it.id == id } }

    /** Первый активный Device. */
    fun firstConnected(): Device? =
        synchronized(devices) { devices.firstOrNull() }

    /**
     * Принудительно закрыть все активные Device и очистить реестр.
     * Возвращает количество закрытых.
     */
    fun closeAll(): Int = synchronized(devices) {
        // The count is taken before closing, so it includes Device objects whose forceClose threw.
        val n = devices.size
        // toList() — снимок; ошибки закрытия отдельного Device игнорируются.
        devices.toList().forEach { try { it.forceClose() } catch (e: Exception) {} }
        // Clearing happens inside the same lock, so no add can slip in between the close loop and
        // clear.
        devices.clear()
        n
    }
}

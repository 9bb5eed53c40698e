/*
 * Maps Instant values to nullable epoch-millisecond Longs and five enums to their constant names,
 * so Room can store them in INTEGER and TEXT columns. Each enum reader scans the entries for an
 * exact name match and falls back to a fixed constant when none matches. Reading a row therefore
 * never fails on an unrecognized or renamed string.
 */
package com.briverix.vault.data.db

import androidx.room.TypeConverter

import com.briverix.vault.data.db.model.ChatRole
import com.briverix.vault.data.db.model.EmergencyTrigger
import com.briverix.vault.data.db.model.LifeSignSource
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer

import java.time.Instant

/**
 * Type converters for Room.
 *
 * Room can only persist primitive column types (INTEGER, REAL, TEXT, BLOB).
 * These helpers translate domain types — Instant, enums — to and from those.
 */
class Converters {

    // --- java.time.Instant  <->  Long (epoch millis, UTC) ---

    @TypeConverter
    fun instantToEpochMillis(value: Instant?): Long? = value?.toEpochMilli()

    /**
     * Null passes through in both directions. For example, 0L reads back as 1970-01-01T00:00:00Z.
     */
    @TypeConverter
    fun epochMillisToInstant(value: Long?): Instant? =
        value?.let { Instant.ofEpochMilli(it) }

    // --- VaultLayer  <->  String ---

    @TypeConverter
    fun vaultLayerToString(value: VaultLayer): String = value.name

    /**
     * A stored name that matches no constant reads as QUARANTINE instead of throwing, as valueOf
     * would. Matching is case-sensitive, so "quarantine" also falls back.
     */
    @TypeConverter
    fun stringToVaultLayer(value: String): VaultLayer =
        VaultLayer.entries.firstOrNull { it.name == value } ?: VaultLayer.QUARANTINE

    // --- VaultEntryType  <->  String ---

    @TypeConverter
    fun vaultEntryTypeToString(value: VaultEntryType): String = value.name

    /**
     * Unmatched names read as NOTE.
     */
    @TypeConverter
    fun stringToVaultEntryType(value: String): VaultEntryType =
        VaultEntryType.entries.firstOrNull { it.name == value } ?: VaultEntryType.NOTE

    // --- ChatRole  <->  String ---

    @TypeConverter
    fun chatRoleToString(value: ChatRole): String = value.name

    /**
     * Unmatched names read as SYSTEM.
     */
    @TypeConverter
    fun stringToChatRole(value: String): ChatRole =
        ChatRole.entries.firstOrNull { it.name == value } ?: ChatRole.SYSTEM

    // --- EmergencyTrigger  <->  String ---

    @TypeConverter
    fun emergencyTriggerToString(value: EmergencyTrigger): String = value.name

    /**
     * Unmatched names read as UNKNOWN.
     */
    @TypeConverter
    fun stringToEmergencyTrigger(value: String): EmergencyTrigger =
        EmergencyTrigger.entries.firstOrNull { it.name == value } ?: EmergencyTrigger.UNKNOWN

    // --- LifeSignSource  <->  String ---

    @TypeConverter
    fun lifeSignSourceToString(value: LifeSignSource): String = value.name

    /**
     * Unmatched names read as APP_LAUNCH.
     */
    @TypeConverter
    fun stringToLifeSignSource(value: String): LifeSignSource =
        LifeSignSource.entries.firstOrNull { it.name == value } ?: LifeSignSource.APP_LAUNCH
}

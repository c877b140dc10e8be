/*
 * Stores four settings (protection switch, start on boot, upstream DNS address, compatible mode)
 * in one Preferences DataStore. Each setting has a Flow that follows the shared data stream and
 * fills in a default when its key is absent, a suspend setter that writes through edit, and a
 * suspend getter that reads one value.
 */
package com.elriro.blocker.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every repository instance uses the same store; DataStore allows only one
 * active instance per file in a process.
 */
val Context.dataStore by preferencesDataStore(name = "elriro_settings")

class PreferencesRepository(private val context: Context) {

    private val keyEnabled = booleanPreferencesKey("protection_enabled")
    private val keyBoot = booleanPreferencesKey("start_on_boot")
    private val keyDns = stringPreferencesKey("upstream_dns")
    private val keyCompatible = booleanPreferencesKey("compatible_mode")

    // A fresh install reads protection as false, while start on boot and compatible mode read as
    // true.
    val protectionEnabled: Flow<Boolean> = context.dataStore.data.map { it[keyEnabled] ?: false }
    val startOnBoot: Flow<Boolean> = context.dataStore.data.map { it[keyBoot] ?: true }
    val upstreamDns: Flow<String> = context.dataStore.data.map { it[keyDns] ?: DEFAULT_DNS }
    val compatibleMode: Flow<Boolean> = context.dataStore.data.map { it[keyCompatible] ?: true }

    suspend fun setProtectionEnabled(enabled: Boolean) {
        context.dataStore.edit { it[keyEnabled] = enabled }
    }

    suspend fun setStartOnBoot(enabled: Boolean) {
        context.dataStore.edit { it[keyBoot] = enabled }
    }

    suspend fun setUpstreamDns(dns: String) {
        context.dataStore.edit { it[keyDns] = dns }
    }

    suspend fun setCompatibleMode(enabled: Boolean) {
        context.dataStore.edit { it[keyCompatible] = enabled }
    }

    // first() waits for the store's current snapshot, returns it with the default applied, then
    // stops collecting.
    suspend fun isProtectionEnabled(): Boolean = protectionEnabled.first()
    suspend fun shouldStartOnBoot(): Boolean = startOnBoot.first()
    suspend fun getUpstreamDns(): String = upstreamDns.first()
    suspend fun isCompatibleMode(): Boolean = compatibleMode.first()

    companion object {
        // Returned by upstreamDns until setUpstreamDns stores a string.
        const val DEFAULT_DNS = "1.1.1.1"
    }
}

package com.elriro.blocker.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The blocked and allowed totals; one DataStore per process for this file, as for the account.
 */
internal val Context.statsStore: DataStore<Preferences> by preferencesDataStore(name = "elriro_stats")

/*
 * Declares one process-wide Preferences DataStore named appublock_account, reachable as an
 * extension on any Context.
 */
package com.elriro.blocker.billing

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.accountStore: DataStore<Preferences> by preferencesDataStore(name = "appublock_account")

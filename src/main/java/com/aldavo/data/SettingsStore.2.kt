package com.aldavo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process; renaming the file leaves saved settings behind.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "cw_settings")

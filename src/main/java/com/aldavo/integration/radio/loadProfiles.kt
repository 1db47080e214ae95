package com.aldavo.integration.radio

/**
 * Returns the profile list straight from storage, with no caching or filtering here.
 */
suspend fun RadioController.loadProfiles(): List<ProfileChoice> = storage.profiles()

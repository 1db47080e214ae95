package com.aldavo.integration.radio

suspend fun RadioController.deleteProfileAndList(profile: ProfileChoice): List<ProfileChoice> {
    storage.delete(profile.id)
    // Re-reads storage after the delete, so callers get the list as it stands afterwards.
    return storage.profiles()
}

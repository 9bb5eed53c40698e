package com.briverix.vault.core.security

import android.content.Context
import com.briverix.vault.core.state.DeviceStateStore

/**
 * Хранит выбранную пользователем задержку автоблокировки приватного пространства
 * (зашифрованный [DeviceStateStore]). По умолчанию — [AutoLockDelay.IMMEDIATE].
 */
class LockPolicy(context: Context) {

    private val store = DeviceStateStore(context)

    /**
     * Every read and write goes through the store's process-wide cache; setting the value rewrites
     * the whole encrypted file.
     */
    var delay: AutoLockDelay
        get() = AutoLockDelay.fromSeconds(store.getLong(KEY_DELAY, AutoLockDelay.IMMEDIATE.seconds))
        set(value) = store.put(KEY_DELAY, value.seconds)

    private companion object {
        const val KEY_DELAY = "autolock.seconds"
    }
}

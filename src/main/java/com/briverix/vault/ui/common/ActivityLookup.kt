package com.briverix.vault.ui.common

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/**
 * Resolve the hosting [FragmentActivity] by unwrapping the context's `ContextWrapper` chain — Compose's
 * `LocalContext` is a (themed) wrapper, not the activity itself, so this is the portable way to get the activity.
 * Returns null when the chain ends without reaching a [FragmentActivity].
 */
internal tailrec fun Context.findFragmentActivity(): FragmentActivity? =
    when (this) {
        is FragmentActivity -> this
        is ContextWrapper -> baseContext.findFragmentActivity()
        else -> null
}

package app.caldanex.core

import android.content.Context
import java.util.UUID

// A random id made on first use and kept in SharedPreferences, so every order from this install
// carries the same guest.
object GuestToken {
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences("guest", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
    }
}

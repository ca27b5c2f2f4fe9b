// Stand-in for AndroidX Core's ContextCompat: the framework's Context.getColor does the work.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}

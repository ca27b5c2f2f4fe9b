// Stand-in for AndroidX AppCompat's SwitchCompat: the framework's Switch does the work.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class SwitchCompat(context: Context, attrs: AttributeSet?) : Switch(context, attrs)

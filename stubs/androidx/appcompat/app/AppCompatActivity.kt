// Stand-in for AndroidX AppCompat's AppCompatActivity: androidx comes only as AARs that need
// Android's Gradle build to merge their resources, so the framework's Activity does the work.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()

// Stand-in for androidx.fragment.app.FragmentActivity, whose AAR Maven can't put on the class
// path: the app uses no fragments, so a plain Activity does its work.
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity()

// Stand-in for Readium kotlin-toolkit's createFragmentFactory (org.readium.r2.navigator.util): a
// FragmentFactory that makes fragments of class T with [factory], so that a navigator fragment
// that takes its publication in its constructor is made again when its host is.
package org.readium.r2.navigator.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

inline fun <reified T : Fragment> createFragmentFactory(crossinline factory: () -> T): FragmentFactory =
    object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == T::class.java.name) factory() else super.instantiate(classLoader, className)
    }

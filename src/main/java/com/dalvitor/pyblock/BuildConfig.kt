package com.dalvitor.pyblock

/** What this build is: its version name, as pom.xml gives it. */
object BuildConfig {
    const val VERSION_NAME = "1.0"
}

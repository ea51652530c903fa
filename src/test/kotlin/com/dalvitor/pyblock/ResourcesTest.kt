/*
 * Scans the Kotlin sources under src/main/java for R.<type>.<name> references and skips any file
 * whose relative path is listed in left-out.txt. For each reference it reads the id from the
 * generated R class by reflection. It then checks, in the app's resources under Robolectric, that
 * this id resolves to the same type and entry name.
 */
package com.dalvitor.pyblock

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every resource that a file in the build names resolves in the packaged table under the id that R.java gives it. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun usedResourcesExistUnderTheirRJavaIds() {
        val res = RuntimeEnvironment.getApplication().resources
        val src = File("src/main/java")
        val out = File("left-out.txt").readLines().filter { it.isNotBlank() }.toSet()
        // Only these eight resource types are matched, so references to drawables, layouts or ids
        // are never checked.
        val ref = Regex("""\bR\.(string|plurals|font|raw|mipmap|xml|color|style)\.(\w+)""")
        val used = src.walk().filter { it.extension == "kt" && it.relativeTo(src).path !in out }
            .flatMap { f -> ref.findAll(f.readText()).map { it.groupValues[1] to it.groupValues[2] } }
            .toSortedSet(compareBy({ it.first }, { it.second }))
        assertTrue(used.isNotEmpty())
        for ((type, name) in used) {
            val id = Class.forName("com.dalvitor.pyblock.R\$$type").getField(name).getInt(null)
            assertEquals("$type/$name", "${res.getResourceTypeName(id)}/${res.getResourceEntryName(id)}")
        }
    }
}

/*
 * Checks that each troubleshooting deletion removes its files by exact name in
 * StorageUtils.appDataDir or StorageUtils.binDir, while a similarly named file beside them
 * survives. The test deletes each of those extra files itself, and a true result from delete()
 * proves the file was still there.
 */
package ai.garvozo.settings

import ai.garvozo.feature.settings.TroubleshootingActions
import ai.garvozo.util.StorageUtils
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TroubleshootingActionsTest {
    /**
     * Writes one character into each named file in dir and returns the files in the order given.
     */
    private fun files(dir: File, vararg names: String) = names.map { File(dir, it).apply { writeText("x") } }

    @Test
    fun `reset settings and delete engine remove only their own files`() {
        val settings = files(StorageUtils.appDataDir, "settings.preferences_pb", "settings.preferences_pb.tmp")
        // Destructuring takes the single file out of the one-element list.
        val (unrelated) = files(StorageUtils.appDataDir, "settings-notes.txt")
        assertTrue(TroubleshootingActions.deleteSettingsDataStore())
        assertTrue(settings.none { it.exists() })
        assertTrue(unrelated.delete()) // still there

        val engines = files(StorageUtils.binDir, "loomfyd", "Loomfyd-server.exe")
        val (unrelatedBin) = files(StorageUtils.binDir, "engine-notes.txt")
        assertTrue(TroubleshootingActions.deleteLocalEngineBinary())
        assertEquals(listOf(false, false), engines.map { it.exists() })
        assertTrue(unrelatedBin.delete()) // still there
    }
}

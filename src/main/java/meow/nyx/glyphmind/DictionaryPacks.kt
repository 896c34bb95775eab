/*
 * Keeps verified dictionary packs under a storage directory, one subdirectory per pack id holding
 * pack.bin. readInstalled returns cached bytes only when both size and SHA-256 match. install
 * holds a mutex shared by every instance while it fetches, verifies, writes into a hidden staging
 * directory, re-verifies it, and then moves it over the target.
 */
package meow.nyx.glyphmind

import java.io.IOException
import java.security.MessageDigest

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** Caches dictionary packs on disk; packs carry their own hash and size. */
class DictionaryPacks @JvmOverloads constructor(
    storageDirectory: String,
    private val fetch: suspend (DictionaryPack) -> ByteArray,
    private val move: (Path, Path) -> Unit = SystemFileSystem::atomicMove,
) {
    private val fileSystem: FileSystem = SystemFileSystem
    private val root = Path(storageDirectory)

    fun readInstalled(pack: DictionaryPack): ByteArray? = try {
        val file = Path(root, pack.id, "pack.bin")
        val metadata = fileSystem.metadataOrNull(file)
        // A missing file or wrong size returns null without hashing, and keeps the toInt read
        // below within the pack's size limit.
        if (metadata?.size != pack.size) null
        else fileSystem.source(file).buffered().use { input ->
            val bytes = input.readByteArray(pack.size.toInt())
            // Returns null if bytes remain past pack.size or the digest differs.
            bytes.takeIf { input.exhausted() && verify(pack, it) }
        }
    } catch (_: IOException) {
        null
    }

    suspend fun install(pack: DictionaryPack): ByteArray = installMutex.withLock {
        // Returns early from install when a valid copy is already on disk.
        readInstalled(pack)?.let { return it }
        fileSystem.createDirectories(root)
        val staging = Path(root, ".${pack.id}.staging")
        val target = Path(root, pack.id)
        // Clears any staging left by an install that did not finish.
        staging.deleteTree()
        return try {
            val bytes = fetch(pack)
            require(verify(pack, bytes)) { "Dictionary size or SHA-256 mismatch: ${pack.id}" }
            fileSystem.createDirectories(staging)
            fileSystem.sink(Path(staging, "pack.bin")).buffered().use { it.write(bytes) }
            // Re-reads the written file so a bad disk write fails before the existing target is
            // removed.
            require(verify(pack, fileSystem.source(Path(staging, "pack.bin")).buffered().use { it.readByteArray() })) {
                "Dictionary staging verification failed: ${pack.id}"
            }
            target.deleteTree()
            move(staging, target)
            bytes
        } finally {
            // Runs on success and on failure; deleteTree returns quietly once the path no longer
            // exists.
            staging.deleteTree()
        }
    }

    /**
     * Deletes depth-first so each directory is empty before it is deleted.
     */
    private fun Path.deleteTree() {
        val metadata = fileSystem.metadataOrNull(this) ?: return
        if (metadata.isDirectory) fileSystem.list(this).forEach { it.deleteTree() }
        fileSystem.delete(this)
    }

    private companion object {
        val installMutex = Mutex()
        fun verify(pack: DictionaryPack, bytes: ByteArray) =
            bytes.size.toLong() == pack.size && bytes.sha256() == pack.sha256
    }
}

/** Lowercase hex SHA-256, the form [DictionaryPack.sha256] pins. */
internal fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

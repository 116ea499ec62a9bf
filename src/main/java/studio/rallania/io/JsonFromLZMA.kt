package studio.rallania.io

import com.google.gson.Gson
import java.io.File
import org.tukaani.xz.LZMAInputStream

/**
 * Reads an LZMA-compressed (.lzma, "LZMA alone") JSON file into an object of type.
 */
fun <T> jsonFromLZMA(file: File, type: Class<T>): T =
    LZMAInputStream(file.inputStream().buffered()).reader().use { Gson().fromJson(it, type) }

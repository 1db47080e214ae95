/*
 * Reads the five CWNet asset files into memory at construction and rejects any file whose SHA-256
 * differs from the expected value, throwing IllegalArgumentException. It then parses the frontend
 * filter data, the vocabulary tokens and the blank threshold from them. frontend and network build
 * new objects from these bytes and arrays on each call.
 */
package com.aldavo.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** Загружает ресурсы CWNet из assets и сверяет их SHA-256 с ожидаемыми значениями. */
internal class CwNetAssets(context: Context) {
    private val expected = mapOf(
        "frontend.json" to "253b5055712d1da491d27ca1fa896a673e1aa25ffcffb348bbb231d2908e4219",
        "streaming.json" to "f65a32a2a28b0c86d0d54c0cd43d42155c13593cf27f7fbb8251252f0ca5f3e4",
        "vocabulary.json" to "8928125ac051699210c497d6a6f4ea13efcdfd1337dc27ed855a3194e2944eee",
        "feature-projection.onnx" to "fdeaf5540c6911198be0e05e9274bec9961e48760bd097d4fca490f0a8fcc9d7",
        "stateful-encoder.onnx" to "6fe0634a748a97477f85707acd5eecd236f27a4c56154d583e36fd352be1874c",
    )
    private val files = expected.mapValues { (file, sha) ->
        context.assets.open("cwnet/$file").use { it.readBytes() }.also { bytes ->
            val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            require(actual == sha) { "CWNet · неверная контрольная сумма $file" }
        }
    }
    private val config = json("frontend.json")
    private val fir = doubles(config.getJSONArray("fir48"))
    private val offsets = doubles(config.getJSONArray("offsets_hz"))
    /**
     * Takes three sections from sos, using the first inner array of each.
     */
    private val sos = Array(3) { index -> doubles(config.getJSONArray("sos").getJSONArray(index).getJSONArray(0)) }
    val tokens: List<String> = json("vocabulary.json").getJSONArray("tokens").let { array ->
        List(array.length()) { array.getString(it) }
    }
    /** Порог пустого символа из streaming.json. */
    val blankDelta: Float = json("streaming.json").getDouble("blank_delta").toFloat()

    /**
     * Parses the bytes again on each call; it depends on files being initialized first, which the
     * declaration order ensures.
     */
    private fun json(file: String) = JSONObject(files.getValue(file).decodeToString())
    fun frontend(rate: Int, af: Int) = CwNetFrontend(rate, af, fir, sos, offsets)
    /**
     * Each call builds a new network from the two model byte arrays.
     */
    fun network() = CwNetNetwork(files.getValue("feature-projection.onnx"), files.getValue("stateful-encoder.onnx"))

    private fun doubles(array: JSONArray) = DoubleArray(array.length()) { array.getDouble(it) }
}

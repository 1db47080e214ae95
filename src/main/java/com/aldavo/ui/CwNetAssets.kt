package com.aldavo.ui

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

/** Загружает ресурсы CWNet из assets и сверяет их SHA-256 с ожидаемыми значениями. */
internal class CwNetAssets(context: Context) {
    private val expected = mapOf(
        "frontend.json" to "0ee302f1400f406e8e2f054d94400e40e8018491f8b076b21aba92a92fdc4205",
        "streaming.json" to "947cdcf4e99b71d842a3cf9e3fa4f4c865362c3e6bd19d96abb0ce6c225556c3",
        "vocabulary.json" to "35d3bce80925f8f143ab1feb56105b1abecc9eb5f0f0fa9c060ebb179ce3f98b",
        "feature-projection.onnx" to "c5b425b49f886a0df0538f9eb609e327c383326cb711d14306949ca3de2a2870",
        "stateful-encoder.onnx" to "255d96708e0260079f2d0a0fd7f59edeab3e76816dad024d4039884bbe47d4be",
    )
    /**
     * Every asset is read and hashed on construction, so a mismatch throws before any instance
     * exists.
     */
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
     * Takes the first row of each of the three sos entries.
     */
    private val sos = Array(3) { index -> doubles(config.getJSONArray("sos").getJSONArray(index).getJSONArray(0)) }
    val tokens: List<String> = json("vocabulary.json").getJSONArray("tokens").let { array ->
        List(array.length()) { array.getString(it) }
    }
    /** Порог пустого символа из streaming.json. */
    val blankDelta: Float = json("streaming.json").getDouble("blank_delta").toFloat()

    /**
     * Parses the already verified bytes and does not reopen the asset.
     */
    private fun json(file: String) = JSONObject(files.getValue(file).decodeToString())
    fun frontend(rate: Int, af: Int) = CwNetFrontend(rate, af, fir, sos, offsets)
    /**
     * Both models receive their verified bytes.
     */
    fun network() = CwNetNetwork(files.getValue("feature-projection.onnx"), files.getValue("stateful-encoder.onnx"))
}

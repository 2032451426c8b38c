/*
 * Holds the settings of the kind 2 filter chain. FilterConfig is one named entry with an amount
 * and loose numeric parameters. Each filter class keeps the numbers one audio effect is built
 * from, most of them with the sample rate and the channel count.
 */
package unnamed

/** One entry of the kind 2 filter chain's settings. */
class FilterConfig(val name: String, val amount: Double, val params: Map<String, Any?>) {
    /** The number under [key]; [default] only when the key is absent. */
    fun param(key: String, default: Double): Double =
        if (params.containsKey(key)) (params[key] as Number).toDouble() else default
}

class DenoiseFilter(val amount: Double, val sampleRate: Double, val channels: Int)

class DeesserFilter(val amount: Double, val sampleRate: Double, val channels: Int)

class EqFilter(val gains: List<Double>, val sampleRate: Double, val channels: Int)

/**
 * Unlike most of the filters here, it takes no channel count.
 */
class CompressorFilter(val threshold: Double, val ratio: Double, val attack: Double, val release: Double, val sampleRate: Double)

class PitchShiftFilter(val semitones: Double, val sampleRate: Double, val channels: Int)

class VoiceEffectFilter(val effect: String, val amount: Double, val sampleRate: Double, val channels: Int)

class RobotFilter(val hz: Double, val amount: Double, val sampleRate: Double)

class EchoFilter(val delayMs: Double, val feedback: Double, val amount: Double, val sampleRate: Double, val channels: Int)

class ReverbFilter(val size: Double, val amount: Double, val sampleRate: Double, val channels: Int)

class NormalizeFilter(val targetLufs: Double, val sampleRate: Double)

/*
 * Converts a stream of float samples in [-1, 1] from inputRate to outputRate one at a time and
 * passes each 16-bit result to a callback. Equal rates pass straight through, downsampling
 * averages the input over windows of ratio samples, and upsampling interpolates linearly between
 * the previous and current input. The fields carry fractions between calls, so one instance should
 * serve one continuous stream.
 */
package app.device

import kotlin.math.roundToInt

/**
 * Linear resampler that emits 16-bit samples.
 */
class AudioResampler(
    private val inputRate: Int,
    private val outputRate: Int,
) {
    private val ratio = inputRate.toDouble() / outputRate.toDouble()
    private var accumulator = 0.0
    private var accumulatedWeight = 0.0
    private var lastSample = 0.0
    private var phase = 0.0
    private var started = false

    fun process(sample: Float, onOutput: (Short) -> Unit) {
        val value = sample.coerceIn(-1f, 1f).toDouble()
        if (inputRate == outputRate) {
            onOutput(value.toShortSample())
            return
        }

        if (inputRate > outputRate) {
            var remaining = 1.0
            // Each input has weight 1, and an output fires once ratio weight has been gathered.
            // For 48000 to 32000 (ratio 1.5), the first sample stores weight 1; the second gives
            // 0.5 to finish an output and carries 0.5 over.
            while (accumulatedWeight + remaining >= ratio) {
                val weight = ratio - accumulatedWeight
                val average = (accumulator + value * weight) / ratio
                onOutput(average.toShortSample())
                remaining -= weight
                accumulator = 0.0
                accumulatedWeight = 0.0
            }
            if (remaining > 0.0) {
                accumulator += value * remaining
                accumulatedWeight += remaining
            }
            return
        }

        if (!started) {
            started = true
            lastSample = value
            onOutput(value.toShortSample())
            phase = ratio
            return
        }

        // phase is where the next output falls between lastSample (0) and value (1); with ratio
        // 1/3, each input yields outputs near 1/3, 2/3 and 1.
        while (phase <= 1.0) {
            val interpolation = phase
            val output = lastSample + (value - lastSample) * interpolation
            onOutput(output.toShortSample())
            phase += ratio
        }
        phase -= 1.0
        lastSample = value
    }

    private fun Double.toShortSample(): Short =
        (coerceIn(-1.0, 1.0) * 32768.0)
            .roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
}

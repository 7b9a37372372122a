/*
 * Exercises LogBoxHost in two media roles. In one it is a section payload reader that writes
 * samples to a SampleOutput, with times taken through a TimestampAligner. In the other it holds
 * registered MediaCodecs, which resetLoudnessController clears.
 */
package unnamed

import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    @Test
    fun sectionPayloadReader() {
        val seen = ArrayList<String>()
        val output = object : SampleOutput {
            override fun format(format: TrackFormat) { seen += "$format" }
            override fun sampleData(size: Int, data: ParsableBytes) { seen += "data $size" }
            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, crypto: Any?) { seen += "meta $timeUs $flags $size" }
        }
        val reader = LogBoxHost(" Application/ID3", 27)
        val aligner = TimestampAligner(100)
        // The output factory records which track it is asked for and hands back the recording
        // output.
        reader.initializeOutput(aligner, { id, type -> seen += "track $id $type"; output }, TrackIds())
        // Before any offset is set, the reader emits only a format carrying Long.MAX_VALUE, and no
        // sample.
        reader.consume(ParsableBytes(ByteArray(4)))
        aligner.offset = 10
        // Each change of offset brings a new format before the next sample. The sample size is the
        // number of bytes left after the start position, here 3.
        reader.consume(ParsableBytes(ByteArray(4), 1))
        // From here the samples are stamped 210 while the offset is 10, and 220 once it becomes
        // 20.
        aligner.lastTimestamp = 200
        reader.consume(ParsableBytes(ByteArray(2)))
        aligner.offset = 20
        reader.consume(ParsableBytes(ByteArray(2)))
        assertEquals(
            listOf(
                "track 0 5", "TrackFormat(video/mp2t, application/id3, ${Long.MAX_VALUE})",
                "TrackFormat(video/mp2t, application/id3, 10)", "data 3", "meta 100 1 3", "data 2", "meta 210 1 2",
                "TrackFormat(video/mp2t, application/id3, 20)", "data 2", "meta 220 1 2",
            ),
            seen,
        )
    }

    @Test
    fun loudnessController() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        // Robolectric registers an AAC decoder so that createByCodecName can build one.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setProfileLevels(arrayOf(CodecProfileLevel())).build()
            ).build()
        )
        val codec = MediaCodec.createByCodecName("aac.decoder")
        val host = LogBoxHost()
        // first is the host's set of codecs. A reset empties it and replaces third with a new
        // object.
        @Suppress("UNCHECKED_CAST") val codecs = host.first as HashSet<MediaCodec>
        codecs += codec
        host.resetLoudnessController(7)
        assertTrue(codecs.isEmpty())
        val first = host.third
        host.resetLoudnessController(8)
        assertTrue(first !== host.third)
        // Unregistering a codec that the reset already removed from the set does not throw.
        host.unregisterCodec(codec)
    }
}

/*
 * Holds the values that the section payload reader passes to the extractor. A TrackFormat is built
 * from a mutable TrackFormatBuilder and copied back with buildUpon to change it. TrackIds must be
 * advanced with nextId before checkInitialized passes. Each track's SampleOutput from
 * ExtractorSink receives a format, sample bytes and sample metadata.
 */
package unnamed

// The track format, timestamps, ids and sample output of the kind-27 section payload reader.

const val UNSET_TIME = -9223372036854775807L

class TrackFormatBuilder {
    var containerMimeType: String? = null
    var sampleMimeType: String? = null
    /**
     * Long.MAX_VALUE is the offset until a caller sets one.
     */
    var timestampOffset = Long.MAX_VALUE
}

class TrackFormat(builder: TrackFormatBuilder) {
    val containerMimeType = builder.containerMimeType
    val sampleMimeType = builder.sampleMimeType
    val timestampOffset = builder.timestampOffset

    /**
     * To change a format, copy it to a builder, set fields and construct a new TrackFormat; the
     * original stays unchanged.
     */
    fun buildUpon() = TrackFormatBuilder().also {
        it.containerMimeType = containerMimeType
        it.sampleMimeType = sampleMimeType
        it.timestampOffset = timestampOffset
    }

    override fun toString() = "TrackFormat($containerMimeType, $sampleMimeType, $timestampOffset)"
}

object MimeTypeUtil {
    /**
     * Null stays null; " Video/MP2T " becomes "video/mp2t".
     */
    fun normalize(mimeType: String?) = mimeType?.trim()?.lowercase()
}

/** Sample times: UNSET_TIME means not known yet. */
class TimestampAligner(private val first: Long = UNSET_TIME) {
    var lastTimestamp = UNSET_TIME
    var offset = UNSET_TIME

    fun firstTimestamp() = first
}

/** Bytes still to be read run from position to the end of data. */
class ParsableBytes(val data: ByteArray, var position: Int = 0) {
    /**
     * Negative once position passes the end of data.
     */
    fun bytesLeft() = data.size - position
}

class TrackIds(private val firstId: Int = 0) {
    var trackId = -1
        private set

    fun nextId() {
        // With firstId 5, successive calls give 5, 6, 7.
        trackId = if (trackId < 0) firstId else trackId + 1
    }

    fun checkInitialized() {
        // Throws IllegalStateException while trackId is still -1.
        check(trackId >= 0) { "nextId() must be called before the track id is used" }
    }
}

/** The caller's extractor output: it makes one SampleOutput per track. */
fun interface ExtractorSink {
    fun track(id: Int, type: Int): SampleOutput
}

interface SampleOutput {
    fun format(format: TrackFormat)
    fun sampleData(size: Int, data: ParsableBytes)
    fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, crypto: Any?)
}

/*
 * Packs many unrelated roles into one class: the integer kind picks the role an instance plays,
 * and the untyped slots first, second and third hold that role's state, so one slot means
 * different things in different kinds and methods cast the slots to the types their role expects.
 * Roles include a named entry list printed by toString, Java-to-Kotlin type resolution, an object
 * pool, a sample writer driven by a timestamp aligner, a LogBox dialog host, HTTP upload and
 * image-fetch callbacks, an install referrer listener, image header sniffing and bitmap decoding,
 * a filtered key iterator, a regex match, a line reader, a loudness controller and an upload job
 * scheduler. Most constructors fix the kind and fill the slots, and some do setup work, such as
 * priming the key iterator or registering a listener. Calling a method meant for another kind
 * makes its casts fail or reads unrelated state, and some roles need a setup call first, such as
 * initializeOutput before consume.
 */
package unnamed

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ClipDescription
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.LoudnessCodecController
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.bumptech.glide.load.ImageHeaderParser.ImageType
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.WritableMap
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.uerceg.play_install_referrer.PlayInstallReferrer
import expo.modules.filesystem.FileSystemUploadTask
import expo.modules.filesystem.UploadTaskResult
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.ArrayDeque
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Matcher
import java.util.zip.Adler32
import kotlin.enums.EnumEntries
import kotlin.text.MatchResult

/**
 * Each interface method is backed by the slots of one kind; nothing in the class checks kind
 * before casting, so the caller must pair each method with an instance built by the matching
 * constructor.
 */
class LogBoxHost : ObjectPool, HttpCallback, ReadableMapKeySetIterator, SurfaceDelegate, ContentInfo, MatchResult, SeiPayloadReader, InstallReferrerStateListener {
    /**
     * Role selector fixed at construction; only constructors assign it, and the branching methods
     * switch on it.
     */
    val kind: Int
    /**
     * Untyped state slots whose meaning depends on kind; for example kind 17 keeps a Matcher in
     * first, while kind 10 keeps a buffer pool there.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null

    /**
     * Builds either a named entry list or a track format from label, choosing by kind.
     */
    constructor(label: String, kind: Int) {
        this.kind = kind
        when (kind) {
            // Kind 24 starts a list with one empty kind-23 sentinel that is both head (second) and
            // tail (third); appendEntry moves the tail and toString walks from the head's third.
            24 -> {
                val head = LogBoxHost(23)
                second = head
                third = head
                first = label
            }
            // Kind 27 stores a track format whose container type is MPEG-TS and whose sample type
            // is label, normalised; initializeOutput later announces it to the sink and consume
            // may replace it when the timestamp offset changes.
            27 -> {
                val builder = TrackFormatBuilder()
                builder.containerMimeType = MimeTypeUtil.normalize("video/mp2t")
                builder.sampleMimeType = MimeTypeUtil.normalize(label)
                first = TrackFormat(builder)
            }
            else -> {
                // Any other kind uses a LinkedCallback sentinel as head and tail, which the
                // kind-22 branch of toString walks through its next links.
                val head = LinkedCallback(1, false)
                second = head
                third = head
                first = label
            }
        }
    }

    /**
     * Replaces the loudness controller in third for a new audio session: the old one is closed
     * first so two controllers never track the same codecs, then each codec in the set is offered
     * to the new one.
     */
    fun resetLoudnessController(sessionId: Int) {
        val previous = third as LoudnessCodecController?
        if (previous != null) {
            previous.close()
            third = null
        }
        val loudnessCodecController = LoudnessCodecs.createController(sessionId, LoudnessParameterListener(this))
        this.third = loudnessCodecController
        // Codecs the new controller refuses are removed from the set, so afterwards the set holds
        // only codecs the current controller accepted and unregisterCodec only touches those.
        val iterator = (first as HashSet<MediaCodec>).iterator()
        while (iterator.hasNext()) {
            if (!loudnessCodecController.addMediaCodec(iterator.next())) {
                iterator.remove()
            }
        }
    }

    /**
     * Maps a Java array type to a Kotlin array type; primitive component types map to primitive
     * array types, others to Array of the converted element type, and outside annotation
     * parameters the result is flexible so Kotlin may treat it as nullable or not.
     */
    fun toKotlinTypeFromJava(arrayType: ArrayTypeRef, attributes: TypeAttributes, covariant: Boolean): ResolvedType {
        val forAnnotation = attributes.forAnnotationParameter
        val context = first as ResolverContext
        val components = context.components as ResolverComponents
        val componentType = arrayType.componentType
        val primitive = componentType as? PrimitiveTypeRef

        // Void has a primitive class but no primitive array, so it yields no primitive kind and
        // falls through to the generic Array path.
        val primitiveKind = if (primitive == null) {
            null
        } else {
            val type = primitive.type
            if (type != Void.TYPE) {
                PrimitiveDescriptors.fromName(type.name).primitiveKind()
            } else {
                null
            }
        }

        val annotations = LazyAnnotations(context, arrayType, true)
        // Example: Java int[] outside an annotation gives the flexible range IntArray..IntArray?,
        // carrying both the built-in annotations and the lazily read Java ones.
        if (primitiveKind != null) {
            val type = components.moduleHolder.builtIns().primitiveArrayType(primitiveKind)
            val list = ArrayHelpers.toList(arrayOf<AnnotationSet>(type.annotations, annotations))
            val simple = TypeUtils.replaceAnnotations(type, CompositeAnnotations(1, list)) as SimpleTypeModel
            // Annotation parameters can never be null, so they get the plain non-null type with no
            // flexible range.
            return if (forAnnotation) {
                simple
            }
            else {
                CommonUtils.flexibleType(
                    simple,
                    simple.withNullability(true)
                )
            }
        }

        // The element is converted with COMMON usage and the annotation flag passed through, so
        // nested arrays recurse through transformJavaType back into this method.
        val elementType = transformJavaType(componentType, TypeAttributeFactory.toAttributes(TypeUsage.COMMON, forAnnotation, null, 6))
        // In annotations the array is Array<out T> only when the caller asks for covariance;
        // transformJavaType always passes false, giving Array<T>.
        return if (forAnnotation) {
            val variance = if (covariant) ProjectionVariance.OUT_VARIANCE else ProjectionVariance.INVARIANT
            components.moduleHolder.builtIns().arrayType(variance, elementType, annotations)
        }
        else {
            // Otherwise the range runs from invariant non-null Array<T> to nullable Array<out T>,
            // so Kotlin code may both write to the array and pass an array of a subtype.
            CommonUtils.flexibleType(
                components.moduleHolder.builtIns().arrayType(ProjectionVariance.INVARIANT, elementType, annotations),
                components.moduleHolder.builtIns().arrayType(ProjectionVariance.OUT_VARIANCE, elementType, annotations).withNullability(true)
            )
        }

    }

    /**
     * Converts any Java type reference into a Kotlin type model by dispatching on its kind;
     * returns null only for unsupported reference kinds, after reporting them.
     */
    fun transformJavaType(javaType: JavaTypeRef?, attributes: TypeAttributes): TypeModel? {
        val components = (first as ResolverContext).components as ResolverComponents

        if (javaType is PrimitiveTypeRef) {
            // Primitives map to the matching built-in primitive, and void maps to Unit.
            val type = javaType.type
            val primitiveKind =
                if (type != Void.TYPE) PrimitiveDescriptors.fromName(type.name).primitiveKind()
                else null
            return if (primitiveKind != null) components.moduleHolder.builtIns().primitiveType(primitiveKind) else components.moduleHolder.builtIns().unitType()
        }

        if (javaType is ClassifierTypeRef) {
            val reflectType = javaType.reflectType
            // Class types become a flexible range except in annotation parameters and supertypes,
            // where Kotlin needs one exact type.
            val flexible = !attributes.forAnnotationParameter && attributes.usage != TypeUsage.SUPERTYPE
            val raw = javaType.isRaw()
            // With a single bound needed, the class is resolved once; an unresolved class becomes
            // an error type carrying the Java type's text rather than null.
            if (!raw && !flexible) {
                return resolveClassType(javaType, attributes, null)
                    ?: ErrorTypes.createErrorType(ErrorKind.UNRESOLVED_JAVA_CLASS, reflectType.toString())
            }
            // The lower bound is resolved first because resolveClassType reuses its constructor
            // and arguments when building the upper bound.
            val lower = resolveClassType(javaType, TypeAttributes.copyOf(attributes, FlexibilityKind.FLEXIBLE_LOWER_BOUND, false, null, null, 61), null) ?: return ErrorTypes.createErrorType(ErrorKind.UNRESOLVED_JAVA_CLASS, reflectType.toString())
            val upper = resolveClassType(javaType, TypeAttributes.copyOf(attributes, FlexibilityKind.FLEXIBLE_UPPER_BOUND, false, null, null, 61), lower) ?: return ErrorTypes.createErrorType(
                ErrorKind.UNRESOLVED_JAVA_CLASS, reflectType.toString())
            // Raw Java types become a raw type model spanning the two bounds; generic ones become
            // an ordinary flexible type.
            return if (raw) {
                val rawType = RawTypeModel(lower, upper, 0)
                TypeChecker.defaultInstance.isSubtype(lower, upper)
                rawType
            } else {
                CommonUtils.flexibleType(lower, upper)
            }
        }

        if (javaType is ArrayTypeRef) {
            return toKotlinTypeFromJava(javaType, attributes, false)
        }

        // A wildcard used directly converts to its bound; an unbounded wildcard, or a bound that
        // fails to convert, becomes nullable Any.
        if (javaType is WildcardTypeRef) {
            val bound = javaType.bound()
            if (bound != null) {
                val type = transformJavaType(bound, attributes)
                if (type != null) {
                    return type
                }
            }
            return components.moduleHolder.builtIns().nullableAnyType()
        }

        // A missing reference is read as nullable Any, the widest type.
        return if (javaType == null) {
            components.moduleHolder.builtIns().nullableAnyType()
        }
        else{
            TypeErrors.unexpected(javaType, "Unsupported type: ")
            null
        }

    }

    /**
     * Returns an object to the pool: pooled items are flagged as released, the reset callback in
     * second clears it, and the result of the pool in third says whether it was kept.
     */
    override fun releaseToPool(o: Any?): Boolean {
        if (o is PooledItem) o.stateVerifier().released = true
        (second as ResetCallback).reset(o)
        return (third as BasePool).release(o)
    }

    /**
     * Writes each payload as one key-frame sample stamped by the timestamp aligner in second;
     * nothing is written until the aligner knows both a timestamp and an offset.
     */
    override fun consume(payload: ParsableBytes) {
        val adjuster = second as TimestampAligner
        // Uses the last timestamp plus the offset once a timestamp has been seen, otherwise the
        // aligner's first timestamp; the lock keeps the pair consistent with other threads using
        // the aligner.
        val timeUs =
            synchronized(adjuster) {
                val last = adjuster.lastTimestamp
                if (last != UNSET_TIME) last + adjuster.offset else adjuster.firstTimestamp()
            }
        val offset =
            synchronized(adjuster) {
                adjuster.offset
            }
        // If either value is still UNSET_TIME the payload is dropped, since the sample time would
        // be undefined.
        if (timeUs != UNSET_TIME && offset != UNSET_TIME) {

            val format = first as TrackFormat
            // When the offset differs from the one in the stored format, a rebuilt format is
            // stored and sent to the output before the sample, so downstream sees the new offset
            // first.
            if (offset != format.timestampOffset) {

                val builder = format.buildUpon()
                builder.timestampOffset = offset
                val updated = TrackFormat(builder)
                first = updated
                (third as SampleOutput).format(updated)
            }

            // The whole unread remainder of the payload becomes the sample, so size and data
            // length always agree.
            val size = payload.bytesLeft()
            (third as SampleOutput).sampleData(size, payload)
            (third as SampleOutput).sampleMetadata(timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME, size, 0, null)
        }

    }

    /**
     * Shows the LogBox dialog unless one is already showing; needs a live activity and a root
     * view, and creates the root view on demand.
     */
    override fun showLogBox() {
        val dialog = third as LogBoxDialog?
        if (dialog == null || !dialog.isShowing) {
            val activity = (first as DevSupportHost).currentActivity()
            // With no activity, or one that is finishing, a dialog cannot be attached, so only an
            // error is logged and nothing else changes.
            if (activity == null || activity.isFinishing) {
                ReactLog.error(
                    "ReactNative",
                    "Unable to launch logbox because react activity is not available, here is the error that logbox would've displayed: "
                )
                return
            }
            if (!hasRootView()) {
                createRootView("LogBox")
            }
            // Checked again because createRootView may fail and leave second null, in which case
            // no dialog is made.
            if (hasRootView()) {
                val newDialog = LogBoxDialog(activity, second as View)
                third = newDialog
                newDialog.setCancelable(true)
                // The dialog can be dismissed with back but not by tapping outside it; the cancel
                // listener gets this host to react to that.
                newDialog.setCanceledOnTouchOutside(false)
                newDialog.setOnCancelListener(CancelListener(1, this))
                newDialog.show()
            }
        }
    }
    /**
     * In the LogBox role the root view lives in second, so a non-null second means a view exists.
     */
    override fun hasRootView(): Boolean {
        return second != null
    }
    /**
     * Must run before consume: it stores the aligner, gets a track id and output from the sink,
     * and sends the initial format from first.
     */
    override fun initializeOutput(adjuster: TimestampAligner, sink: ExtractorSink, ids: TrackIds) {
        this.second = adjuster
        // The id is advanced before checkInitialized so trackId below refers to the new id.
        ids.nextId()
        ids.checkInitialized()

        val output = sink.track(ids.trackId, 5)
        third = output
        output.format(first as TrackFormat)

    }
    /**
     * In the content role the slots hold the URI (first), clip description (second) and next URI
     * (third).
     */
    override fun getUri(): Uri? {
        return first as Uri?
    }

    override fun requestPermission() {

    }

    override fun getDescription(): ClipDescription? {
        return second as ClipDescription?
    }

    override fun getNextUri(): Uri? {
        return third as Uri?
    }

    /**
     * In the key-iterator role third holds the next accepted key, or null once the source is used
     * up.
     */
    override fun hasNextKey(): Boolean {
        return third != null
    }

    /**
     * Takes an object from the pool in third, or makes one with the factory in first when the pool
     * returns null, then marks pooled items as in use.
     */
    override fun acquireFromPool(): Any? {
        var o = (third as BasePool).acquire()
        // An empty pool falls back to the factory.
        if (o == null) {
            o = (first as ObjectFactory).create()
            if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                Log.v("FactoryPools", "Created new " + o!!.javaClass)
            }
        }
        // Clearing released here pairs with releaseToPool setting it.
        if (o is PooledItem) o.stateVerifier().released = false
        return o
    }

    /**
     * Hands the root view back to the host and forgets it; does nothing when there is no view.
     */
    override fun detachRootView() {
        val view = second as View?
        if (view != null) {
            (first as DevSupportHost).releaseRootView(view)
            this.second = null
        }
    }

    override fun getPendingKey(): Any? {
        return null
    }

    /**
     * Asks the host for a new root view; the name argument is not used, and a null result is only
     * logged, leaving hasRootView false.
     */
    override fun createRootView(name: String?) {
        second = (first as DevSupportHost).buildRootView()
        if (second == null) {
            ReactLog.error("ReactNative", "Unable to launch logbox because react was unable to create the root view")
        }
    }

    /**
     * Closes the dialog if visible, takes the root view out of its parent and then releases it
     * through the host, so the view is detached before the host gets it back.
     */
    override fun dismissLogBox() {
        val dialog = third as LogBoxDialog?
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
        val view = second as View?
        val parent = view?.parent as ViewGroup?
        if (parent != null) {
            parent.removeView(view)
        }
        // Forgetting the dialog lets a later showLogBox build a fresh one rather than reuse this
        // one.
        third = null
        detachRootView()
    }

    /**
     * Adds an int entry as its decimal text, e.g. 42 becomes "42".
     */
    fun addEntry(value: Int, name: String?) {
        appendEntry(value.toString(), name)
    }

    /**
     * Returns the key prepared earlier and at once looks ahead to the next accepted key, so
     * hasNextKey stays correct.
     */
    override fun nextKey(): String{
        val key = third as String
        advanceKey()
        return key
    }

    /**
     * Adds a boolean entry as "true" or "false".
     */
    fun addBooleanEntry(name: String?, value: Boolean) {
        appendEntry(value.toString(), name)
    }

    /**
     * Routes a network failure: kind 4 ends an upload, other kinds hand it to the image fetcher in
     * second with the callback in third.
     */
    override fun onFailure(call: HttpCall, e: IOException) {
        when(kind) {
            4 ->{
                val cancelled = (first as FileSystemUploadTask).isCancelled
                val done = second as AtomicBoolean
                val continuation = third as ResumableContinuation
                // A cancelled upload is reported as cancelled rather than with the I/O error;
                // otherwise the exception message, or "Upload failed" when it has none, is used.
                if (cancelled) {
                    FileSystemUploadTask.resumeWithError(done, continuation, UploadException(8))
                }
                else {
                    val message = e.message
                    FileSystemUploadTask.resumeWithError(
                        done,
                        continuation,
                        UploadException(message ?: "Upload failed", 2)
                    )
                }
            }

            else -> {
                HttpImageFetcher.handleFailure(second as HttpImageFetcher, call, e, third as LinkedCallback)
            }
        }
    }
    /**
     * A lost connection rejects the pending request through the module in third, passing the
     * shared flag in second along.
     */
    override fun onInstallReferrerServiceDisconnected() {
        val map: WritableMap = Arguments.createMap()
        map.putString("message", "Connection to install referrer service was lost")
        PlayInstallReferrer.reject(third as PlayInstallReferrer, second as AtomicBoolean, "play_install_referrer_error", map)
    }

    /**
     * OK starts a background thread to read the referrer details; each failure code rejects with
     * its name and a responseCode entry, then ends the connection.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        val referrerClient: InstallReferrerClient = first as InstallReferrerClient
        val settled: AtomicBoolean = second as AtomicBoolean
        val module: PlayInstallReferrer = third as PlayInstallReferrer

        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                // The read runs on a new thread so it does not block the thread that delivered the
                // setup callback.
                Thread(IndexedTask(20, this)).start()
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                val map: WritableMap = Arguments.createMap()
                map.putInt("responseCode", responseCode)
                map.putString("message", "SERVICE_DISCONNECTED")
                PlayInstallReferrer.reject(module, settled, "play_install_referrer_error", map)
                referrerClient.endConnection()
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                val map: WritableMap = Arguments.createMap()
                map.putInt("responseCode", responseCode)
                map.putString("message", "FEATURE_NOT_SUPPORTED")
                PlayInstallReferrer.reject(module, settled, "play_install_referrer_error", map)
                referrerClient.endConnection()
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                val map: WritableMap = Arguments.createMap()
                map.putInt("responseCode", responseCode)
                map.putString("message", "SERVICE_UNAVAILABLE")
                PlayInstallReferrer.reject(module, settled, "play_install_referrer_error", map)
                referrerClient.endConnection()
            }

            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                val map: WritableMap = Arguments.createMap()
                map.putInt("responseCode", responseCode)
                map.putString("message", "DEVELOPER_ERROR")
                PlayInstallReferrer.reject(module, settled, "play_install_referrer_error", map)
                referrerClient.endConnection()
            }

            InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> {
                val map: WritableMap = Arguments.createMap()
                map.putInt("responseCode", responseCode)
                map.putString("message", "PERMISSION_ERROR")
                PlayInstallReferrer.reject(module, settled, "play_install_referrer_error", map)
                referrerClient.endConnection()
            }

            else -> {
                // Unknown codes are still rejected so the caller is never left waiting; the
                // message includes the number.
                val map: WritableMap = Arguments.createMap()
                map.putInt("responseCode", responseCode)
                map.putString("message", "Unexpected response code arrived: $responseCode")
                PlayInstallReferrer.reject(module, settled, "play_install_referrer_error", map)
                referrerClient.endConnection()
            }
        }
    }

    /**
     * Handles an HTTP response: kind 4 turns it into an upload result for a suspended caller,
     * other kinds pass the body of an image fetch to the callback.
     */
    override fun onResponse(call: HttpCall, response: HttpResponse) {
        when (kind) {
            4 -> {
                val continuation = third as ResumableContinuation
                val done = second as AtomicBoolean
                try {
                    val body = response.body
                    // A response without a body gives an empty body text rather than a failure.
                    val text = if (body != null) body.string() else ""
                    val map = response.headers.toMultimap()
                    // Headers with several values keep only the first; a header with an empty
                    // value list maps to an empty string.
                    val headers = map.mapValues { (_, value) -> value.firstOrNull() ?: "" }
                    val result = UploadTaskResult().apply {
                        setBody(text)
                        setStatus(response.code)
                        setHeaders(headers)
                    }

                    // The flag lets only one path resume the continuation; if the upload was
                    // already settled, for example by cancel or error, the result is dropped.
                    if (done.compareAndSet(false, true)) {
                        continuation.resumeWith(result)
                    }
                } catch (e: Exception) {
                    // Any failure while reading the body ends the upload with error code 2 and the
                    // exception message, or a fixed text when there is none.
                    FileSystemUploadTask.resumeWithError(
                        done,
                        continuation,
                        UploadException(e.message ?: "Failed to read response", 2)
                    )
                }
            }

            else -> {
                val callback = third as LinkedCallback
                val progress = first as FetchProgress
                // The completion time is stored before the body is checked, so it is recorded for
                // failed fetches too.
                progress.fetchCompleteTime = SystemClock.elapsedRealtime()
                val body = response.body
                val fetcher = second as HttpImageFetcher
                if (body != null) {
                    try {
                        try {
                            // A non-success status is reported as a failure even though a body
                            // exists, so error pages are never decoded as images.
                            if (!response.isSuccessful) {
                                HttpImageFetcher.handleFailure(
                                    fetcher,
                                    call,
                                    IOException("Unexpected HTTP code $response", StackCapture()),
                                    callback
                                )
                            } else {
                                val s = response.headers.get("Content-Range")
                                val range = MixedConverters.parseContentRange(s)
                                // Only a partial range is recorded; a parsed range of 0 to
                                // Int.MAX_VALUE stands for the whole resource and leaves the
                                // progress untouched.
                                if (range != null && (range.from != 0 || range.to != Int.MAX_VALUE)) {
                                    progress.responseRange = range
                                    progress.statusFlags = 8
                                }
                                // An unknown length, which OkHttp-style bodies report as a
                                // negative value, is passed on as 0.
                                val length = if (body.contentLength() >= 0L) body.contentLength().toInt() else 0
                                callback.deliverResponse(body.byteStream(), length)
                            }
                        } catch (e: Exception) {
                            HttpImageFetcher.handleFailure(fetcher, call, e, callback)
                        }
                    } catch (e: Throwable) {
                        // Throwables outside the inner catch, such as errors or exceptions thrown
                        // while reporting failure, close the body with that cause attached and are
                        // rethrown.
                        CommonUtils.closeFinally(body, e)
                        throw e
                    }
                    // On the normal path the body is closed here after the callback has read the
                    // stream.
                    body.close()
                } else {
                    HttpImageFetcher.handleFailure(fetcher, call, IOException("Response body null: $response", StackCapture()), callback)
                }
            }
        }
    }

    /**
     * Appends a name and value node after the current tail and makes it the new tail, so entries
     * print in insertion order; a null name prints the value alone.
     */
    fun appendEntry(value: Any?, name: String?) {
        val node = LogBoxHost(23)
        (third as LogBoxHost).third = node
        third = node
        node.second = value
        node.first = name
    }

    /**
     * Resolves a Java class or type-variable reference to a Kotlin simple type, picking mutable or
     * read-only collections, building type arguments and choosing nullability from the flexibility
     * and usage in attributes.
     */
    fun resolveClassType(javaType: ClassifierTypeRef, attributes: TypeAttributes, lowerBound: SimpleTypeModel?): SimpleTypeModel? {
        val usage = attributes.usage
        val flexibility = attributes.flexibility
        val forAnnotation = attributes.forAnnotationParameter
        val context = first as ResolverContext
        val components = context.components as ResolverComponents
        // When building an upper bound, attributes come from the given lower bound so both bounds
        // carry the same annotations; otherwise they are read from the Java type.
        val typeAttributes = lowerBound?.typeAttributes() ?: AttributeConversions.fromAnnotations(LazyAnnotations(context, javaType, false))
        val classifier = javaType.classifier
        val reflectType = javaType.reflectType
        if (classifier != null) {
            val typeConstructor: TypeConstructorModel?
            if (classifier is JavaClassRef) {
                val fqName = classifier.fqName()
                    ?: throw AssertionError("Class type should have a FQ name: $classifier")
                var descriptor: ClassDescriptorModel?
                if (forAnnotation && fqName == JavaNames.classFqName) {
                    // In annotation parameters, the class named by JavaNames.classFqName maps to a
                    // reflection class named after the capitalised first property of
                    // ReflectTypeSource, found in the reflection scope or created on demand.
                    val reflection = components.reflectionTypes
                    val property = ReflectTypeSource.properties[0]
                    val name = SimpleName.identifier(MiscUtils.capitalizeFirst(property.name))
                    descriptor = (reflection.scope.value as MemberScopeModel).contributedClassifier(name, LookupSource.FROM_REFLECTION) as? ClassDescriptorModel
                    if (descriptor == null) {
                        descriptor = reflection.classFactory.findOrCreateClass(ClassIdRef(KnownNames.reflectPackage, name), ListBuilders.listOfValue(1))
                    }
                } else {
                    val builtIns = components.moduleHolder.builtIns()
                    // Other Java class names are mapped to Kotlin built-ins where a mapping
                    // exists, such as Java collection interfaces.
                    val classId = CollectionNameMap.mapJavaToKotlin(fqName)
                    descriptor = if (classId != null) builtIns.classByFqName(classId.asQualifiedName()) else null
                    if (descriptor != null) {
                        val readOnlyToMutable = CollectionNameMap.readOnlyToMutable
                        if (readOnlyToMutable.containsKey(DescriptorNames.fqNameOf(descriptor))) {
                            // Outside lower bounds and supertypes, a read-only collection turns
                            // mutable only for a first argument like ? super X, since such an
                            // argument means the Java code writes into the collection.
                            if (flexibility != FlexibilityKind.FLEXIBLE_LOWER_BOUND && usage != TypeUsage.SUPERTYPE) {
                                val argument = javaType.typeArguments().firstOrNull()
                                val wildcard = argument as? WildcardTypeRef
                                if (wildcard != null && wildcard.bound() != null) {
                                    val upperBounds = wildcard.wildcard.upperBounds
                                    // A first upper bound of Object marks a super wildcard; the
                                    // switch also needs the mutable class's first parameter not to
                                    // be out, so a variance-correct projection stays possible.
                                    if (ArrayHelpers.elementOrNull(upperBounds) == Any::class.java) {
                                        val mappedName = DescriptorNames.fqNameOf(descriptor)
                                        val mutableName = readOnlyToMutable[mappedName]
                                        if (mutableName == null) {
                                            ErrorMessages.illegalArgument(
                                                descriptor,
                                                " is not a read-only collection",
                                                "Given class "
                                            )
                                            return null
                                        }
                                        val parameters = DescriptorHelpers.moduleOf(descriptor).builtIns().classByFqName(mutableName).typeConstructor().parameters
                                        val parameter = parameters.firstOrNull()
                                        if (parameter != null) {
                                            val variance = parameter.variance()
                                            if (variance != ProjectionVariance.OUT_VARIANCE) {
                                                descriptor = MixedConverters.toMutableCollection(descriptor)
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Lower bounds and supertypes always use the mutable form; for
                                // example Java List<String> in a flexible range becomes
                                // MutableList<String>..List<String>?.
                                descriptor = MixedConverters.toMutableCollection(descriptor)
                            }
                        }
                    }
                }
                // Classes without a built-in mapping are resolved from Java sources by the
                // module's resolver, which must already be set.
                if (descriptor == null) {
                    val resolver = components.resolverHolder.resolver as DataHolder?
                        ?: throw UninitializedPropertyAccessException("lateinit property resolver has not been initialized")
                    descriptor = resolver.resolveClass(classifier)
                }
                typeConstructor = descriptor?.typeConstructor()
                if (typeConstructor == null) {
                    TypeErrors.unexpected(reflectType, "Type not found: ")
                    return null
                }
            }
            else {
                // Only classes and type parameters are supported; any other classifier is reported
                // and yields null.
                if (classifier !is TypeParameterRef) {
                    Checks.failWith(classifier, "Unknown classifier kind: ")
                    return null
                }
                // Type variables are resolved by the resolver in second, which knows the type
                // parameters in scope; an unknown one ends in null below.
                val resolved = (second as TypeParameterResolver).resolveTypeParameter(classifier)
                typeConstructor = resolved?.typeConstructor()
            }

            if (typeConstructor == null) {
                return null
            }

            // The type is nullable unless it is a flexible lower bound, an annotation parameter or
            // a supertype.
            val nullable = !(flexibility == FlexibilityKind.FLEXIBLE_LOWER_BOUND || forAnnotation || usage == TypeUsage.SUPERTYPE)
            // For the upper bound of a non-raw type, reusing the lower bound made nullable keeps
            // both bounds with identical arguments and skips resolving them twice.
            if (lowerBound?.constructorOfType() == typeConstructor && !javaType.isRaw() && nullable) {
                return lowerBound!!.withNullability(true)
            }

            // Arguments are erased for raw types and for bare references to generic classes
            var computeErased = true
            // Example: List written as raw, or a bare reference to a generic class, gets erased
            // arguments; String, which has no parameters, does not.
            if (!javaType.isRaw()) {
                if (javaType.typeArguments().isEmpty()) {
                    if (typeConstructor.parameters.isEmpty()) {
                        computeErased = false
                    }
                } else {
                    computeErased = false
                }
            }
            val parameters = typeConstructor.parameters
            val arguments: List<*>
            if (computeErased) {
                val list = ArrayList<TypeProjectionModel>(CollectionSizes.sizeOrDefault(parameters))
                arguments = list
                for (parameter in parameters) {
                    val projection: TypeProjectionModel
                    // Parameters already being visited get a star projection, which stops endless
                    // recursion for bounds like T extends Comparable<T>.
                    if (TypeUtils.isAlreadyVisited(parameter, null, attributes.visitedParameters)) {
                        projection = Projections.starProjection(parameter, attributes)
                    } else {
                        // Otherwise the erased argument is built from a lazily computed upper
                        // bound, so the bound is only worked out when it is needed.
                        val storage = components.storage
                        val upperBound = LazyUpperBound(this, parameter, attributes, typeConstructor, javaType)
                        val lazyType = LazyWrappedType(storage, upperBound)
                        projection = ErasureHelper.erasedProjection(parameter, TypeAttributes.copyOf(attributes, null, javaType.isRaw(), null, null, 59), third as ErasureCalculator, lazyType)
                    }
                    list.add(projection)
                }
            } else if (parameters.size == javaType.typeArguments().size) {
                // Arguments line up with parameters by position when the counts match.
                val indexed = javaType.typeArguments().withIndex()
                val list = ArrayList<TypeProjectionModel>(CollectionSizes.sizeOrDefault(indexed))
                val iterator = indexed.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val index = entry.index
                    val argument = entry.value
                    val parameter = parameters[index]
                    val argumentAttributes = TypeAttributeFactory.toAttributes(TypeUsage.COMMON, false, null, 7)
                    val projection: TypeProjectionModel
                    if (argument is WildcardTypeRef) {
                        val bound = argument.bound()
                        val upperBounds = argument.wildcard.upperBounds
                        // A wildcard whose first upper bound is not Object (? extends X) becomes
                        // out; one with Object as its upper bound (? super X or plain ?) becomes
                        // in.
                        val variance = if (ArrayHelpers.elementOrNull(upperBounds) != Any::class.java) ProjectionVariance.OUT_VARIANCE else ProjectionVariance.IN_VARIANCE
                        // A bounded wildcard keeps its bound only when the parameter is invariant
                        // or has the same variance; otherwise, and for unbounded wildcards, a star
                        // projection is used.
                        if (bound != null
                            && (parameter.variance() == ProjectionVariance.INVARIANT || variance == parameter.variance())
                        ) {
                            if (argument.bound() == null) {
                                Checks.fail(
                                    "Nullability annotations on unbounded wildcards aren't supported"
                                )
                                return null
                            }
                            // First annotation on the wildcard whose name is one of the matched names
                            val annotationIterator = LazyAnnotations(context, argument, false).iterator()
                            var match: AnnotationModel? = null
                            search@ while (annotationIterator.hasNext()) {
                                val annotation = annotationIterator.next()
                                for (name in AnnotationNameLists.matchedAnnotationNames) {
                                    if (annotation.fqName() == name) {
                                        match = annotation
                                        break@search
                                    }
                                }
                            }
                            // The bound is converted, and if the wildcard carried one of the
                            // matched annotations it is added to the converted type so its meaning
                            // reaches the projection.
                            var type = transformJavaType(bound, TypeAttributeFactory.toAttributes(TypeUsage.COMMON, false, null, 7))
                            if (match != null) {
                                val plus = type!!.annotations.plus(match)
                                type = TypeUtils.replaceAnnotations(type, if (plus.isEmpty()) NoAnnotations.empty else CompositeAnnotations(0, plus))
                            }
                            projection = TypeUtils.createProjection(type, variance, parameter)
                        }
                        else {
                            projection = Projections.starProjection(parameter, argumentAttributes)
                        }
                    }
                    else {
                        // Plain type arguments become invariant projections of their converted
                        // types.
                        val variance = ProjectionVariance.INVARIANT
                        val type = transformJavaType(argument, argumentAttributes)
                        projection = SimpleProjection(type, variance)
                    }
                    list.add(projection)
                }
                arguments = list.toList()
            }
            else {
                // A count mismatch, such as a two-parameter class written with one argument, gives
                // every parameter an error-type argument naming it.
                val list = ArrayList<TypeProjectionModel>(CollectionSizes.sizeOrDefault(parameters))
                val iterator = parameters.iterator()
                while (iterator.hasNext()) {
                    val parameter = iterator.next()
                    val errorType = ErrorTypes.createErrorType(ErrorKind.MISSED_TYPE_ARGUMENT_FOR_TYPE_PARAMETER, parameter.name.asString())
                    list.add(SimpleProjection(errorType))
                }
                arguments = list.toList()
            }
            // Builds the final simple type from the attributes, constructor, arguments and
            // nullability worked out above.
            return CommonUtils.simpleType(typeAttributes, typeConstructor, arguments, nullable)
        }
        // A reference whose classifier is null is reported and gives no type.
        TypeErrors.unexpected(reflectType, "Type not found: ")
        return null
    }

    /**
     * Decodes a bitmap from the source of this kind: a rewound byte buffer (kind 8), the reset
     * stream (kind 9), or the rewound file descriptor (other kinds).
     */
    fun decodeBitmap(options: BitmapFactory.Options?): Bitmap? {
        when (kind) {
            8 -> {
                val buffer = ByteBuffers.rewind(first as ByteBuffer)
                return BitmapDecoding.decode(ByteBufferStream(buffer), options, this)
            }
            9 -> {
                val stream = (first as DataHolder).stream as RecyclableStream
                stream.reset()
                return BitmapDecoding.decode(stream, options, this)
            }
            else -> {
                // The descriptor is rewound before each decode so reading starts at the beginning
                // even after header sniffing.
                val fileDescriptor = (third as ParcelFileDescriptorRewinder).rewindAndGet().fileDescriptor
                var bitmap: Bitmap? = null
                // On Android 14, when hardware output is requested but the software fallback
                // applies, the image is decoded in ARGB_8888 and then converted.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE && MiscUtils.isHardwareRequested(options) && BitmapDecoding.needsSoftwareFallback(this)) {
                    ArgumentChecks.check("", options!!.inPreferredConfig == Bitmap.Config.HARDWARE)
                    // The caller's options are changed for this decode and set back to HARDWARE on
                    // both the success and the failure path, so the options object is unchanged
                    // afterwards.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    var decoded: Bitmap? = null
                    try {
                        decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
                        if (decoded != null) {
                            bitmap = BitmapDecoding.convertBitmap(decoded)
                        }
                    } catch (th: Throwable) {
                        // On failure the intermediate bitmap, if any, is recycled before the error
                        // goes on, so no pixel memory is kept.
                        decoded?.recycle()
                        options.inPreferredConfig = Bitmap.Config.HARDWARE
                        throw th
                    }
                    decoded?.recycle()
                    options.inPreferredConfig = Bitmap.Config.HARDWARE
                    return bitmap
                }
                // All other cases decode straight from the descriptor with the caller's options.
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
                return bitmap
            }
        }
    }

    /**
     * Moves third to the next source key the filter accepts; keys are stored before testing, and
     * third is set to null when the source runs out.
     */
    fun advanceKey() {
        val source = first as ReadableMapKeySetIterator
        while (source.hasNextKey()) {
            val key = source.nextKey()
            // Example: keys a, b, c with a filter accepting a and c: priming gives a, the next
            // advance skips b and stops at c, and the one after that gives null.
            third = key
            if ((second as KeyFilter).accepts(key)) {
                return
            }
        }
        third = null
    }

    // Kind 17 is the match of the matcher in first.
    override val range: IntRange
        get() = (first as Matcher).let { it.start() until it.end() }

    /**
     * The matched text of the current match.
     */
    override val value: String
        get() = (first as Matcher).group()

    /**
     * The group collection is built once by the kind-17 constructor and kept in second.
     */
    override val groups: MatchGroupCollection
        get() = second as MatchGroupCollection

    /**
     * The group value list is built on first use and cached in third.
     */
    @Suppress("UNCHECKED_CAST")
    override val groupValues: List<String>
        get() = groupValuesList() as List<String>

    /**
     * Finds the next match after this one by rerunning the pattern over the full input.
     */
    override fun next(): MatchResult? {
        val matcher = first as Matcher
        // Nothing moved the append position, so appendTail gives back the whole input.
        val input = matcher.appendTail(StringBuilder())
        // An empty match would be found again at the same spot, so the search starts one past it;
        // e.g. an empty match at 3 continues from 4.
        val from = matcher.end() + if (matcher.end() == matcher.start()) 1 else 0
        // Starting past the end of input means no further match.
        if (from > input.length) return null
        val next = matcher.pattern().matcher(input)
        // The next match wraps a new matcher, so this result stays unchanged.
        return if (next.find(from)) LogBoxHost(next, input) else null
    }

    /**
     * Creates the cached group value list when missing and returns it.
     */
    fun groupValuesList(): List<*> {
        if (third == null)
            third = GroupValuesList(this)
        return third as GroupValuesList
    }

    /**
     * Prints a named list as name{...}: kind 22 prints values only, kind 24 prints name=value
     * pairs, other kinds use the default toString.
     */
    override fun toString(): String {
        var separator = ""
        when (kind) {
            22 -> {
                val builder = StringBuilder(32)
                builder.append(first as String?)
                builder.append('{')
                // The walk starts at the sentinel's next node, so the sentinel itself never
                // prints.
                var node = (second as LinkedCallback).next as LinkedCallback?
                while (node != null) {
                    val value = node.value
                    builder.append(separator)
                    // Arrays are wrapped in a one-element array for deepToString and the outer
                    // brackets cut off; e.g. an int array 1, 2 prints as [1, 2] rather than as an
                    // identity string.
                    if (value != null && value.javaClass.isArray) {
                        val text = Arrays.deepToString(arrayOf<Any?>(value))
                        builder.append(text, 1, text.length - 1)
                    } else {
                        builder.append(value)
                    }
                    node = node.next as LinkedCallback?
                    separator = ", "
                }
                return builder.append('}').toString()
            }
            24 -> {
                val builder = StringBuilder(32)
                builder.append(first as String?)
                builder.append('{')
                // The kind-23 sentinel's third link points at the first real entry.
                var node = (second as LogBoxHost).third as LogBoxHost?
                while (node != null) {
                    val value = node.second
                    builder.append(separator)
                    // Entries added without a name print only their value.
                    val name = node.first as String?
                    if (name != null) {
                        builder.append(name)
                        builder.append('=')
                    }
                    if (value != null && value.javaClass.isArray) {
                        val text = Arrays.deepToString(arrayOf<Any?>(value))
                        builder.append(text, 1, text.length - 1)
                    } else {
                        builder.append(value)
                    }
                    node = node.third as LogBoxHost?
                    separator = ", "
                }
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Finds the image type by asking each header parser in turn and returning the first answer
     * that is not UNKNOWN; with no parsers the result is UNKNOWN.
     */
    fun detectImageType(): ImageType {
        when (kind) {
            8 -> {
                val parsers = second as List<*>
                // Kind 8 hands the rewound buffer to the shared helper together with the parser
                // list.
                return HeaderParserUtils.typeFromBuffer(ByteBuffers.rewind(first as ByteBuffer), parsers)
            }
            9 -> {
                // Kind 9 resets the stream to its start so parsing always begins at the first
                // byte.
                val parsers = third as List<*>
                val stream = (first as DataHolder).stream as RecyclableStream
                stream.reset()
                return HeaderParserUtils.typeFromStream(parsers, stream, second as BufferPool)
            }
            else -> {
                val parsers = second as List<*>
                val rewinder = third as ParcelFileDescriptorRewinder
                val pool = first as BufferPool
                // For a file descriptor each parser reads its own stream, opened after a rewind,
                // so a parser that read ahead cannot affect the next one.
                val size = parsers.size
                var index = 0
                while (true) {
                    if (index >= size) {
                        return ImageType.UNKNOWN
                    }
                    val parser = parsers[index] as HeaderParser
                    var stream: RecyclableStream? = null
                    val type = try {
                        stream = RecyclableStream(FileInputStream(rewinder.rewindAndGet().fileDescriptor), pool)
                        parser.typeOf(stream)
                    } catch (e: Throwable) {
                        stream?.releaseResources()
                        rewinder.rewindAndGet()
                        throw e
                    }
                    // The stream is released and the descriptor rewound after each parser, and the
                    // catch does the same on failure, so the file position is reset for later
                    // readers.
                    stream!!.releaseResources()
                    rewinder.rewindAndGet()
                    if (type != ImageType.UNKNOWN) {
                        return type
                    }
                    index++
                }
            }
        }
    }

    /**
     * Reports whether any header parser finds its marker in the source of this kind, stopping at
     * the first hit; an empty parser list gives false.
     */
    @Throws(HeaderReadException::class)
    fun detectMarker(): Boolean {
        when (kind) {
            8 -> {
                val parsers = second as List<*>
                val buffer = ByteBuffers.rewind(first as ByteBuffer)
                val pool = third as BufferPool
                // A buffer that cannot be rewound gives false without asking any parser.
                if (buffer != null) {
                    val size = parsers.size
                    for (index in 0 until size) {
                        val parser = parsers[index] as HeaderParser
                        // The buffer position is reset to 0 after each parser, even if it throws,
                        // so each parser sees the buffer from the start.
                        val found = try {
                            parser.hasMarkerIn(buffer, pool)
                        } finally {
                            (buffer as Buffer).position(0)
                        }
                        if (found) {
                            return true
                        }
                    }
                    return false
                }
                return false
            }
            9 -> {
                val parsers = third as List<*>
                val stream = (first as DataHolder).stream as RecyclableStream
                stream.reset()
                val pool = second as BufferPool
                // The mark lets up to 5242880 bytes be read and still reset, so each parser starts
                // over from the same point.
                stream.mark(5242880)
                val size = parsers.size
                for (index in 0 until size) {
                    val parser = parsers[index] as HeaderParser
                    val found = try {
                        parser.hasMarker(stream, pool)
                    } finally {
                        stream.reset()
                    }
                    if (found) {
                        return true
                    }
                }
                return false
            }
            else -> {
                // For a file descriptor each parser reads a fresh stream, which is released and
                // the descriptor rewound afterwards, as in detectImageType.
                val parsers = second as List<*>
                val rewinder = third as ParcelFileDescriptorRewinder
                val pool = first as BufferPool
                val size = parsers.size
                var index = 0
                while (index < size) {
                    val parser = parsers[index] as HeaderParser
                    var stream: RecyclableStream? = null
                    val found = try {
                        stream = RecyclableStream(FileInputStream(rewinder.rewindAndGet().fileDescriptor), pool)
                        parser.hasMarker(stream, pool)
                    } catch (e: Throwable) {
                        stream?.releaseResources()
                        rewinder.rewindAndGet()
                        throw e
                    }
                    stream!!.releaseResources()
                    rewinder.rewindAndGet()
                    if (found) {
                        return true
                    }
                    index++
                }
                return false
            }
        }
    }

    /**
     * Makes sure a non-blank trimmed line is waiting in third; queued lines in second come before
     * lines read from the reader in first.
     */
    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        val pending = second as ArrayDeque<*>
        // A line already waiting is kept, so repeated calls without nextLine do not consume input.
        if (third == null) {
            // Queued lines are used as they are, without trimming or skipping blanks.
            if (!pending.isEmpty()) {
                val line = pending.poll() as String
                third = line
                return true
            }
            // Skip blank lines from the reader
            var line: String
            do {
                val raw = (first as BufferedReader).readLine()
                third = raw
                if (raw == null) {
                    return false
                }
                // Trimming drops spaces and control characters at both ends; a line that was only
                // whitespace comes out empty and is skipped.
                line = raw.trim { it <= ' ' }
                third = line
            } while (line.isEmpty())
        }
        // Reaching here means third holds a line.
        return true
    }

    /**
     * Returns the waiting line and clears third so the next call reads further.
     */
    @Throws(IOException::class)
    fun nextLine(): String? {
        if (hasNextLine()) {
            val line = third as String?
            third = null
            return line
        }
        // At end of input ReaderErrors.endOfInput is called; null is returned only if that call
        // comes back.
        ReaderErrors.endOfInput()
        return null
    }

    /**
     * Drops a codec from the set and from the current controller; a codec not in the set is left
     * alone, so the controller is only asked about codecs it accepted.
     */
    fun unregisterCodec(codec: MediaCodec) {
        if ((first as HashSet<MediaCodec>).remove(codec)) {
            val controller = third as LoudnessCodecController?
            if (controller != null) {
                controller.removeMediaCodec(codec)
            }
        }
    }

    /**
     * Schedules the upload job for one transport context with JobScheduler, skipping it when an
     * equal or later attempt is already pending unless force is set.
     */
    fun scheduleUpload(transportContext: TransportContextModel, attempt: Int, force: Boolean) {
        val config = third as UploadScheduleConfig
        val context = first as Context
        val serviceComponent = ComponentName(context, JobInfoSchedulerService::class.java)
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // The job id is an Adler32 checksum of the package name, backend name, the priority as a
        // 4-byte big-endian int and any extras, so the same context always maps to the same id.
        val checksum = Adler32()
        checksum.update(context.packageName.toByteArray(Charset.forName("UTF-8")))
        val backendName = transportContext.backendName
        checksum.update(backendName.toByteArray(Charset.forName("UTF-8")))
        val buffer = ByteBuffer.allocate(4)
        val priority = transportContext.priority
        checksum.update(buffer.putInt(PriorityMapping.toValue(priority)).array())
        val extras = transportContext.extras
        if (extras != null) {
            checksum.update(extras)
        }
        // The 32-bit checksum is stored as a long and narrowed to int here, which keeps its low 32
        // bits.
        val jobId = checksum.value.toInt()
        // The duplicate check only runs when not forced; a forced call always schedules, replacing
        // a pending job with the same id.
        if (!force) {
            val iterator = scheduler.allPendingJobs.iterator()
            while (iterator.hasNext()) {
                val info = iterator.next()
                val attemptNumber = info.extras.getInt("attemptNumber")
                if (info.id == jobId) {
                    // Example: a pending job for this id with attempt 2 blocks a new attempt 1 or
                    // 2, but not attempt 3.
                    if (attemptNumber >= attempt) {
                        LogHelper.debug("JobInfoScheduler", "Upload for context %s is already scheduled. Returning...", transportContext)
                        return
                    }
                    // Only one job can hold this id, so the scan stops at the first match.
                    break
                }
            }
        }
        // Reads when the backend next allows a request for this backend and priority; with no row
        // the time is 0.
        val cursor = (second as DatabaseProvider).database().rawQuery(
            "SELECT next_request_ms FROM transport_contexts WHERE backend_name = ? and priority = ?",
            arrayOf(backendName, PriorityMapping.toValue(priority).toString())
        )
        val nextRequest: Long = try {
            if (cursor.moveToNext()) cursor.getLong(0) else 0L
        } finally {
            cursor.close()
        }
        val builder = JobInfo.Builder(jobId, serviceComponent)
        // The delay comes from the config for this priority, backend time and attempt number, and
        // is worked out again for the log line.
        builder.setMinimumLatency(config.delayFor(priority, nextRequest, attempt))
        // The flags for this priority choose the network type and whether charging or idle is
        // required.
        val flags = (config.configs.get(priority) as ScheduleEntry).flags
        if (flags.contains(UploadFlag.NETWORK_UNMETERED)) {
            // Every job needs some network.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }
        if (flags.contains(UploadFlag.DEVICE_CHARGING)) {
            builder.setRequiresCharging(true)
        }
        if (flags.contains(UploadFlag.DEVICE_IDLE)) {
            builder.setRequiresDeviceIdle(true)
        }
        // The extras carry the attempt, backend and priority so the job service can rebuild the
        // context, and let the duplicate check above read attemptNumber.
        val bundle = PersistableBundle()
        bundle.putInt("attemptNumber", attempt)
        bundle.putString("backendName", backendName)
        bundle.putInt("priority", PriorityMapping.toValue(priority))
        if (extras != null) {
            // Binary extras are stored as Base64 text because a persistable bundle holds only
            // simple values.
            bundle.putString("extras", Base64.encodeToString(extras, Base64.DEFAULT))
        }
        builder.setExtras(bundle)
        val args = arrayOf<Any?>(transportContext, jobId, config.delayFor(priority, nextRequest, attempt), nextRequest, attempt)
        val tag = LogHelper.tagFor("JobInfoScheduler")
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format("Scheduling upload for context %s with jobId=%d in %dms(Backend next call timestamp %d). Attempt %d", *args))
        }
        scheduler.schedule(builder.build())
    }

    /**
     * General constructor that sets the kind and the three slots in order; the flag is not used.
     */
    constructor(kind: Int, first: Any?, second: Any?, third: Any?, flag: Boolean) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Same as the general constructor but takes third first; the argument order must match this
     * signature, not the slot order.
     */
    constructor(third: Any?, first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.third = third
        this.first = first
        this.second = second
    }

    /**
     * Builds the filtered key iterator and primes it, so hasNextKey is right before the first
     * nextKey.
     */
    constructor(source: ReadableMapKeySetIterator, filter: KeyFilter) {
        kind = 5
        first = source
        second = filter
        advanceKey()
    }

    /**
     * Stores the host, mapper and entries for kind 1; the list argument is not kept.
     */
    constructor(host: EnumHost, mapper: EntryMapper, entries: EnumEntries<*>, list: ArrayList<*>) {
        kind = 1
        first = host
        second = mapper
        third = entries
    }

    /**
     * Kind 26 keeps a source and resolver holder with a concurrent map in third for use from
     * several threads.
     */
    constructor(source: SourceModel, holder: ResolverHolder) {
        kind = 26
        first = source
        second = holder
        third = ConcurrentHashMap<Any, Any>()
    }

    /**
     * LogBox host for kind 14: the dev support host goes in first, while the root view and dialog
     * slots start empty.
     */
    constructor(host: DevSupportHost) {
        kind = 14
        first = host
    }

    /**
     * Type resolver for kind 12: context and type parameter resolver go in first and second, and a
     * new erasure calculator goes in third for erased arguments.
     */
    constructor(context: ResolverContext, resolver: TypeParameterResolver) {
        kind = 12
        first = context
        second = resolver
        val helper = ErasureHelper()
        third = ErasureCalculator(helper)
    }

    constructor(owner: HandlerOwner, view: View) {
        kind = 18
        val sdk = Build.VERSION.SDK_INT
        // Picks a handler by SDK level: API 34 and up, API 33, or none below that.
        first = if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Api34Handler() else if (sdk >= Build.VERSION_CODES.TIRAMISU) Api33Handler() else null
        second = owner
        third = view
    }

    /**
     * Loudness role for kind 15: starts with an empty codec set and no controller until
     * resetLoudnessController runs.
     */
    constructor() {
        kind = 15
        first = HashSet<MediaCodec>()
        second = Checks.shared
    }

    /**
     * Kind 29 keeps an owner, its items and an optional parent instance.
     */
    constructor(owner: DeclarationOwner, items: List<*>, parent: LogBoxHost?) {
        kind = 29
        first = owner
        second = items
        third = parent
    }

    /**
     * Kind 20 keeps the task with a copy-on-write list, safe to iterate while others add to it,
     * and a map.
     */
    constructor(task: Runnable) {
        kind = 20
        second = CopyOnWriteArrayList<Any?>()
        third = HashMap<Any?, Any?>()
        first = task
    }

    /**
     * Bare instance with only a kind and empty slots, used as a list sentinel by kind-24 lists and
     * appendEntry.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Kind 21 keeps the items, handler and group; the fallback argument is not kept.
     */
    constructor(items: List<*>, handler: HandlerFunction, group: HandlerGroup, fallback: HandlerFunction) {
        kind = 21
        first = items
        second = handler
        third = group
    }

    /**
     * Stream source for kind 9: pool in second, parser list in third and a data holder over the
     * source in first, whose stream is reset before each use.
     */
    constructor(source: StreamSource, parsers: ArrayList<*>, pool: BufferPool) {
        kind = 9
        ArgumentChecks.checkNotNull(pool, "Argument must not be null")
        second = pool
        ArgumentChecks.checkNotNull(parsers, "Argument must not be null")
        third = parsers
        first = DataHolder(source, pool)
    }

    /**
     * File descriptor source for kind 10: pool in first, parser list in second and a rewinder in
     * third so reads can restart at the file's start.
     */
    constructor(descriptor: ParcelFileDescriptor, parsers: ArrayList<*>, pool: BufferPool) {
        kind = 10
        ArgumentChecks.checkNotNull(pool, "Argument must not be null")
        first = pool
        ArgumentChecks.checkNotNull(parsers, "Argument must not be null")
        second = parsers
        third = ParcelFileDescriptorRewinder(descriptor)
    }

    /**
     * Regex match for kind 17: the matcher in first must already hold a match, and the groups view
     * is built once here.
     */
    constructor(matcher: Matcher, input: CharSequence) {
        kind = 17
        first = matcher
        second = GroupsCollection(this)
    }

    /**
     * Kind 0 stores owner, key and record in reverse slot order: third, second, first.
     */
    constructor(owner: OwnerModel, key: KeyModel, record: RecordModel) {
        kind = 0
        third = owner
        second = key
        first = record
    }

    /**
     * Line reader for kind 7: queued lines in second and the reader in first, with third holding
     * the lookahead line.
     */
    constructor(pending: ArrayDeque<*>, reader: BufferedReader) {
        kind = 7
        second = pending
        first = reader
    }

    constructor(host: DeviceInfoHost, context: ReactApplicationContext) {
        kind = 2
        third = host
        // The context is held weakly so this listener does not keep the application context
        // reachable.
        first = WeakReference(context)
        val listener = DeviceIdListener(this)
        second = listener
        val executor = host.executorFactory.create(host.handle, null)
        // Registers for device id changes, delivered through an executor built from the host's
        // factory and handle.
        context.registerDeviceIdChangeListener(DeviceIdExecutor(0, executor), listener)
    }
}

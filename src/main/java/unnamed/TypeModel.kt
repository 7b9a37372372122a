/*
 * Models the Kotlin types that resolved Java types become: names, type constructors and class
 * descriptors, simple, flexible and raw types, projections, and the attributes that steer
 * resolution. BuiltInsModel parses a fixed list of class specs into descriptors once, at
 * construction, and serves them by name. CollectionNameMap maps Java class names to Kotlin ones
 * and read-only collections to mutable ones. ErasureCalculator erases a type parameter's bound for
 * raw types, tracking visited parameters so that self-referential bounds end. TypeChecker gives a
 * name-based subtype test.
 */
package unnamed

// The Kotlin type model that Java types resolve to, with the built-in classes and names.

data class QualifiedName(private val name: String) {
    fun asString() = name

    /**
     * Joins with a dot: kotlin.collections and List give kotlin.collections.List.
     */
    fun child(simple: SimpleName) = QualifiedName(if (name.isEmpty()) simple.asString() else "$name.$simple")

    override fun toString() = name
}

data class SimpleName(private val name: String) {
    fun asString() = name

    override fun toString() = name

    companion object {
        fun identifier(name: String) = SimpleName(name)
    }
}

data class ClassIdRef(val packageName: QualifiedName, val name: SimpleName) {
    /**
     * Package kotlin.collections and name Map.Entry give kotlin.collections.Map.Entry; a nested
     * name keeps its dot.
     */
    fun asQualifiedName() = packageName.child(name)
}

enum class ProjectionVariance(private val label: String) {
    INVARIANT(""), IN_VARIANCE("in"), OUT_VARIANCE("out");

    /**
     * The label is what a projection prints before its type; INVARIANT prints nothing.
     */
    override fun toString() = label
}

enum class TypeUsage { COMMON, SUPERTYPE }

enum class FlexibilityKind { INFLEXIBLE, FLEXIBLE_UPPER_BOUND, FLEXIBLE_LOWER_BOUND }

enum class ErrorKind { UNRESOLVED_JAVA_CLASS, MISSED_TYPE_ARGUMENT_FOR_TYPE_PARAMETER }

enum class LookupSource { FROM_REFLECTION }

/** How a Java type is used where it is resolved. */
class TypeAttributes(
    val usage: TypeUsage,
    val flexibility: FlexibilityKind = FlexibilityKind.INFLEXIBLE,
    val isRaw: Boolean = false,
    val forAnnotationParameter: Boolean = false,
    val visitedParameters: Set<TypeParameterModel> = emptySet(),
) {
    /**
     * Example: mask 47 is 1 + 2 + 4 + 8 + 32. Bits 1, 2 and 3 keep flexibility, isRaw and
     * forAnnotationParameter from attributes, while bit 4 is clear and visitedParameters comes
     * from the argument; bits 0 and 5 are not read. usage is always copied. A null argument whose
     * bit is clear throws NullPointerException.
     */
    companion object {
        /** Bit i of mask set: argument i is not given and keeps its value (1 flexibility, 2 isRaw, 3, 4 visited). */
        fun copyOf(
            attributes: TypeAttributes, flexibility: FlexibilityKind?, isRaw: Boolean, forAnnotationParameter: Boolean?,
            visitedParameters: Set<TypeParameterModel>?, mask: Int,
        ) = TypeAttributes(
            attributes.usage,
            if (mask and 2 == 0) flexibility!! else attributes.flexibility,
            if (mask and 4 == 0) isRaw else attributes.isRaw,
            if (mask and 8 == 0) forAnnotationParameter!! else attributes.forAnnotationParameter,
            if (mask and 16 == 0) visitedParameters!! else attributes.visitedParameters,
        )
    }
}

/**
 * Only usage and forAnnotationParameter reach the result; flexibility, raw state and visited
 * parameters take their defaults. javaClassDescriptor passes mask 7, so its attributes are COMMON
 * and not for an annotation parameter.
 */
object TypeAttributeFactory {
    /** Bit 0 of mask set: forAnnotationParameter is not given and is false. */
    fun toAttributes(usage: TypeUsage, forAnnotationParameter: Boolean, upperBoundOf: TypeParameterModel?, mask: Int) =
        TypeAttributes(usage, forAnnotationParameter = mask and 1 == 0 && forAnnotationParameter)
}

class AnnotationModel(private val name: QualifiedName) {
    fun fqName() = name

    override fun toString() = "@$name"
}

interface AnnotationSet : Iterable<AnnotationModel> {
    /**
     * Builds an iterator just to test it, so for CompositeAnnotations this maps the whole list.
     */
    fun isEmpty() = !iterator().hasNext()
}

/** Kind 0 holds annotations, kind 1 joins annotation sets. */
class CompositeAnnotations(val kind: Int, private val items: List<*>) : AnnotationSet {
    /**
     * Kind 1 flattens nested sets in order; any other kind casts each item to AnnotationModel. The
     * list is rebuilt on every call, and a wrong element type throws ClassCastException only when
     * iterated.
     */
    override fun iterator() =
        (if (kind == 1) items.flatMap { it as AnnotationSet } else items.map { it as AnnotationModel }).iterator()
}

object NoAnnotations {
    @JvmField val empty: AnnotationSet = CompositeAnnotations(0, emptyList<Any>())
}

/** The annotations of a Java type, read when first asked for. */
class LazyAnnotations(val context: ResolverContext, private val owner: JavaTypeRef, val forArray: Boolean) : AnnotationSet {
    /**
     * The owner's annotations are read once, on the first iteration.
     */
    private val annotations by lazy { owner.annotations }

    override fun iterator() = annotations.iterator()
}

object AttributeConversions {
    fun fromAnnotations(annotations: AnnotationSet) = annotations
}

object AnnotationNameLists {
    /** The nullability annotations that a bounded wildcard hands on to its bound's type. */
    @JvmField val matchedAnnotationNames = listOf(
        "org.jetbrains.annotations.Nullable", "org.jetbrains.annotations.NotNull",
        "androidx.annotation.Nullable", "androidx.annotation.NonNull",
    ).map(::QualifiedName)
}

open class TypeConstructorModel(private val name: String, val parameters: List<TypeParameterModel>) {
    fun typeConstructor() = this

    override fun toString() = name
}

class ClassDescriptorModel(val fqName: QualifiedName, val module: BuiltInsModel, parameters: List<TypeParameterModel>) :
    TypeConstructorModel(fqName.asString(), parameters)

/**
 * Bounds are a function so a parameter can be bounded by itself or by parameters made after it, as
 * in <E extends Enum<E>>.
 */
class TypeParameterModel(val name: SimpleName, private val variance: ProjectionVariance, bounds: () -> List<TypeModel>) :
    TypeConstructorModel(name.asString(), emptyList()) {
    /**
     * Computed on first read, at most once, under the lazy's own lock.
     */
    val upperBounds by lazy(bounds)

    fun variance() = variance
}

abstract class TypeModel {
    abstract val annotations: AnnotationSet
    abstract val constructor: TypeConstructorModel
    abstract val arguments: List<TypeProjectionModel>
}

abstract class ResolvedType : TypeModel()

class SimpleTypeModel(
    override val constructor: TypeConstructorModel,
    override val arguments: List<TypeProjectionModel>,
    val nullable: Boolean,
    override val annotations: AnnotationSet = NoAnnotations.empty,
) : ResolvedType() {
    /**
     * Keeps constructor, arguments and annotations; only nullability changes.
     */
    fun withNullability(nullable: Boolean) = SimpleTypeModel(constructor, arguments, nullable, annotations)

    fun typeAttributes() = annotations

    fun constructorOfType() = constructor

    /**
     * Example: an Array with one out projection of nullable String, itself nullable, prints as
     * kotlin.Array<out kotlin.String?>?; the trailing ? marks the whole type.
     */
    override fun toString() =
        "$constructor" + (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">")) + (if (nullable) "?" else "")
}

/** A Java type seen from Kotlin: anything from lower to upper. */
open class FlexibleTypeModel(val lower: SimpleTypeModel, val upper: SimpleTypeModel) : ResolvedType() {
    /**
     * Annotations, constructor and arguments all come from the lower bound; the upper bound shows
     * only where it is read directly.
     */
    override val annotations get() = lower.annotations
    override val constructor get() = lower.constructor
    override val arguments get() = lower.arguments

    /**
     * Prints as lower..upper, e.g. kotlin.String..kotlin.String?.
     */
    override fun toString() = "$lower..$upper"
}

/** A raw Java type, its arguments erased; kind 0 is the only one. */
class RawTypeModel(lower: SimpleTypeModel, upper: SimpleTypeModel, val kind: Int) : FlexibleTypeModel(lower, upper) {
    override fun toString() = "raw (${super.toString()})"
}

/** A type computed on first use, under the storage's lock. */
class LazyWrappedType(storage: Any, compute: () -> TypeModel) : TypeModel() {
    /**
     * lazy(storage, compute) locks on storage, so every type sharing ResolverComponents.storage
     * waits on one lock, and compute runs once.
     */
    private val type by lazy(storage, compute)
    override val annotations get() = type.annotations
    override val constructor get() = type.constructor
    override val arguments get() = type.arguments

    override fun toString() = type.toString()
}

/** The erased upper bound of a raw type's parameter. */
class LazyUpperBound(
    private val host: LogBoxHost, private val parameter: TypeParameterModel, private val attributes: TypeAttributes,
    val typeConstructor: TypeConstructorModel, val javaType: ClassifierTypeRef,
) : () -> TypeModel {
    /**
     * host.third must be an ErasureCalculator or the cast throws; the bound is recomputed on every
     * invoke.
     */
    override fun invoke() = (host.third as ErasureCalculator).erasedUpperBound(parameter, attributes)
}

/** type with its variance; a star projection has no type. */
open class TypeProjectionModel(val type: TypeModel?, val variance: ProjectionVariance = ProjectionVariance.INVARIANT, val isStar: Boolean = false) {
    /**
     * A star prints *, an invariant projection just its type, and others the label first, e.g. out
     * kotlin.String.
     */
    override fun toString() = if (isStar) "*" else if (variance == ProjectionVariance.INVARIANT) "$type" else "$variance $type"
}

typealias SimpleProjection = TypeProjectionModel

object Projections {
    /**
     * Every star projection has the same shape: no type, OUT variance and isStar set.
     */
    fun starProjection(parameter: TypeParameterModel, attributes: TypeAttributes) =
        TypeProjectionModel(null, ProjectionVariance.OUT_VARIANCE, true)
}

object TypeUtils {
    /**
     * A flexible type gets the new annotations on both bounds; any other TypeModel, such as a
     * LazyWrappedType, comes back as it is.
     */
    fun replaceAnnotations(type: TypeModel, annotations: AnnotationSet): TypeModel = when (type) {
        is SimpleTypeModel -> SimpleTypeModel(type.constructor, type.arguments, type.nullable, annotations)
        is FlexibleTypeModel -> CommonUtils.flexibleType(
            replaceAnnotations(type.lower, annotations) as SimpleTypeModel,
            replaceAnnotations(type.upper, annotations) as SimpleTypeModel,
        )
        else -> type
    }

    /**
     * Only membership in visited decides.
     */
    fun isAlreadyVisited(parameter: TypeParameterModel, current: TypeParameterModel?, visited: Set<TypeParameterModel>) =
        parameter in visited

    /** A projection that repeats its parameter's declared variance is written invariant. */
    fun createProjection(type: TypeModel?, variance: ProjectionVariance, parameter: TypeParameterModel?) =
        TypeProjectionModel(type, if (parameter?.variance() == variance) ProjectionVariance.INVARIANT else variance)
}

class ErasureHelper {
    companion object {
        /** A raw type's argument: its parameter's erased bound in the lower bound, a star elsewhere. */
        fun erasedProjection(parameter: TypeParameterModel, attributes: TypeAttributes, calculator: ErasureCalculator, erasedBound: TypeModel) =
            if (attributes.flexibility == FlexibilityKind.FLEXIBLE_LOWER_BOUND) TypeProjectionModel(erasedBound)
            else Projections.starProjection(parameter, attributes)
    }
}

/** Erases a parameter's first upper bound: its arguments that mention a parameter being visited become stars. */
class ErasureCalculator(val helper: ErasureHelper) {
    /**
     * Example: for <E extends Enum<E>>, E is added to visited and its bound Enum<E> mentions E, so
     * the result is Enum<*>. The parameter must have at least one upper bound, or first() throws
     * NoSuchElementException.
     */
    fun erasedUpperBound(parameter: TypeParameterModel, attributes: TypeAttributes): TypeModel {
        val visited = attributes.visitedParameters + parameter
        val bound = parameter.upperBounds.first()
        val constructor = bound.constructor
        // A bound that is itself an unvisited parameter, as U in <T, U extends T>, is erased
        // through T's bound instead. Mask 47 keeps the other attributes and passes the grown
        // visited set, which stops cycles.
        if (constructor is TypeParameterModel && constructor !in visited) {
            return erasedUpperBound(constructor, TypeAttributes.copyOf(attributes, null, false, null, visited, 47))
        }
        val arguments = bound.arguments.map {
            if (it.type == null || mentions(it.type, visited)) TypeProjectionModel(null, ProjectionVariance.OUT_VARIANCE, true) else it
        }
        // A bound that is no SimpleTypeModel counts as nullable.
        return SimpleTypeModel(constructor, arguments, (bound as? SimpleTypeModel)?.nullable ?: true, bound.annotations)
    }

    /**
     * Looks through arguments at any depth, skipping stars.
     */
    private fun mentions(type: TypeModel, parameters: Set<TypeParameterModel>): Boolean =
        type.constructor in parameters || type.arguments.any { it.type != null && mentions(it.type, parameters) }
}

object ErrorTypes {
    /**
     * Error types are non-nullable and named by kind and name only, so two with the same kind and
     * name print alike.
     */
    fun createErrorType(kind: ErrorKind, name: String) =
        SimpleTypeModel(TypeConstructorModel("[Error type: $kind $name]", emptyList()), emptyList(), false)
}

class TypeChecker {
    /** Same class, or Any, or a mutable collection under its read-only one; nullable only under nullable. */
    fun isSubtype(sub: TypeModel, sup: TypeModel): Boolean {
        if ((sub !is SimpleTypeModel || sub.nullable) && sup is SimpleTypeModel && !sup.nullable) return false
        val subName = QualifiedName(sub.constructor.toString())
        val supName = QualifiedName(sup.constructor.toString())
        return subName == supName || supName.asString() == "kotlin.Any" || CollectionNameMap.readOnlyToMutable[supName] == subName
    }

    companion object {
        @JvmField val defaultInstance = TypeChecker()
    }
}

enum class PrimitiveDescriptors {
    BOOLEAN, CHAR, BYTE, SHORT, INT, FLOAT, LONG, DOUBLE;

    /**
     * INT gives kotlin.Int, LONG gives kotlin.Long.
     */
    val kotlinName = "kotlin." + MiscUtils.capitalizeFirst(name.lowercase())

    fun primitiveKind() = this

    companion object {
        /**
         * Takes Java names such as int; void or any other name throws IllegalArgumentException
         * from valueOf.
         */
        fun fromName(javaName: String) = valueOf(javaName.uppercase())
    }
}

/** Kotlin's built-in classes by name; it is its own module and the module's reflection types too. */
class BuiltInsModel {
    private val classes = HashMap<QualifiedName, ClassDescriptorModel>()

    /** The classes of kotlin.reflect. */
    val scope = lazy { MemberScopeModel { classes[KnownNames.reflectPackage.child(it)] } }
    val classFactory get() = this

    init {
        // Each spec is a qualified name with optional parameters in angle brackets, each parameter
        // optionally prefixed by in or out.
        val names = listOf(
            "kotlin.Any", "kotlin.Unit", "kotlin.String", "kotlin.CharSequence", "kotlin.Number", "kotlin.Throwable",
            "kotlin.Cloneable", "kotlin.Annotation", "kotlin.Comparable<in T>", "kotlin.Enum<E>", "kotlin.Array<T>",
            "kotlin.reflect.KClass<T>", "kotlin.collections.Map.Entry<out K, out V>", "kotlin.collections.Map<K, out V>",
            "kotlin.collections.MutableMap.MutableEntry<K, V>", "kotlin.collections.MutableMap<K, V>",
        ) + PrimitiveDescriptors.entries.flatMap { listOf(it.kotlinName, it.kotlinName + "Array") } +
            listOf("Iterable", "Iterator", "Collection", "List", "Set", "ListIterator").flatMap {
                listOf("kotlin.collections.$it<out E>", "kotlin.collections.Mutable$it<E>")
            }
        for (spec in names) {
            val name = QualifiedName(spec.substringBefore('<'))
            // Example: kotlin.Comparable<in T> gives name kotlin.Comparable and one parameter T
            // with IN variance; kotlin.String has no < and so no parameters.
            val parameters = spec.substringAfter('<', "").removeSuffix(">").split(", ").filter { it.isNotEmpty() }.map {
                val variance = if (it.startsWith("in ")) ProjectionVariance.IN_VARIANCE
                else if (it.startsWith("out ")) ProjectionVariance.OUT_VARIANCE else ProjectionVariance.INVARIANT
                // The Any? bound is built lazily, so the lookup of kotlin.Any happens after init
                // has filled the map.
                TypeParameterModel(SimpleName.identifier(it.substringAfter(' ')), variance) { listOf(nullableAnyType()) }
            }
            classes[name] = ClassDescriptorModel(name, this, parameters)
        }
    }

    fun builtIns() = this

    /**
     * An unknown name throws IllegalArgumentException rather than returning null.
     */
    fun classByFqName(name: QualifiedName) = classes[name] ?: throw IllegalArgumentException("No built-in class $name")

    /** A class that no scope holds, made once with parameters T0, T1, ... */
    fun findOrCreateClass(classId: ClassIdRef, typeParameterCounts: List<Int>) = synchronized(classes) {
        // Only the first count is read: counts [2] give T0 and T1 with Any? bounds. The first call
        // for a name fixes its parameters, and later calls get that class whatever their counts.
        // An empty list throws IndexOutOfBoundsException.
        classes.getOrPut(classId.asQualifiedName()) {
            val parameters = (0 until typeParameterCounts[0]).map {
                TypeParameterModel(SimpleName.identifier("T$it"), ProjectionVariance.INVARIANT) { listOf(nullableAnyType()) }
            }
            ClassDescriptorModel(classId.asQualifiedName(), this, parameters)
        }
    }

    /**
     * No arguments, and non-nullable unless asked.
     */
    private fun type(name: String, nullable: Boolean = false) = SimpleTypeModel(classByFqName(QualifiedName(name)), emptyList(), nullable)

    fun primitiveType(kind: PrimitiveDescriptors) = type(kind.kotlinName)

    fun primitiveArrayType(kind: PrimitiveDescriptors) = type(kind.kotlinName + "Array")

    fun unitType() = type("kotlin.Unit")

    fun nullableAnyType() = type("kotlin.Any", true)

    /**
     * Example: OUT and kotlin.String give kotlin.Array<out kotlin.String>.
     */
    fun arrayType(variance: ProjectionVariance, element: TypeModel?, annotations: AnnotationSet) =
        SimpleTypeModel(classByFqName(QualifiedName("kotlin.Array")), listOf(TypeProjectionModel(element, variance)), false, annotations)
}

class MemberScopeModel(private val lookup: (SimpleName) -> ClassDescriptorModel?) {
    /**
     * Null when the lookup finds no class.
     */
    fun contributedClassifier(name: SimpleName, source: LookupSource): TypeConstructorModel? = lookup(name)
}

/** The module's built-ins, its reflection types, the resolver of other Java classes and the lazy types' lock. */
class ResolverComponents(
    val moduleHolder: BuiltInsModel = BuiltInsModel(),
    val reflectionTypes: BuiltInsModel = moduleHolder,
    val resolverHolder: ResolverHolder = ResolverHolder(),
    val storage: Any = Any(),
)

class ResolverContext(val components: ResolverComponents)

class ResolverHolder {
    var resolver: DataHolder? = null
}

object KnownNames {
    @JvmField val reflectPackage = QualifiedName("kotlin.reflect")
}

object JavaNames {
    /** java.lang.Class, whose annotation parameters are KClass in Kotlin. */
    @JvmField val classFqName = QualifiedName("java.lang.Class")
}

object ReflectTypeSource {
    /** Number of type parameters of kotlin.reflect.KClass. */
    val kClass = 1
    val properties = listOf(ReflectTypeSource::kClass)
}

object CollectionNameMap {
    /**
     * Keys are Java qualified names. Object, and the wrappers whose Kotlin name differs (Integer
     * and Character), are added by hand.
     */
    private val javaToKotlin = HashMap<String, String>().apply {
        for (name in listOf("String", "CharSequence", "Throwable", "Cloneable", "Number", "Comparable", "Enum", "Boolean", "Byte", "Short", "Long", "Float", "Double")) {
            put("java.lang.$name", "kotlin.$name")
        }
        put("java.lang.Object", "kotlin.Any")
        put("java.lang.Integer", "kotlin.Int")
        put("java.lang.Character", "kotlin.Char")
        put("java.lang.annotation.Annotation", "kotlin.Annotation")
        put("java.lang.Iterable", "kotlin.collections.Iterable")
        for (name in listOf("Iterator", "Collection", "List", "Set", "ListIterator", "Map", "Map.Entry")) {
            put("java.util.$name", "kotlin.collections.$name")
        }
    }

    /**
     * Map.Entry is added separately because its mutable form, MutableMap.MutableEntry, does not
     * follow the Mutable prefix pattern.
     */
    @JvmField val readOnlyToMutable: Map<QualifiedName, QualifiedName> =
        listOf("Iterable", "Iterator", "Collection", "List", "Set", "ListIterator", "Map").associate {
            QualifiedName("kotlin.collections.$it") to QualifiedName("kotlin.collections.Mutable$it")
        } + (QualifiedName("kotlin.collections.Map.Entry") to QualifiedName("kotlin.collections.MutableMap.MutableEntry"))

    /** The Kotlin class of a Java class that Kotlin maps, such as java.util.List to kotlin.collections.List. */
    fun mapJavaToKotlin(fqName: QualifiedName): ClassIdRef? {
        // Example: java.util.Map.Entry maps to kotlin.collections.Map.Entry, which splits into
        // four parts. The first capitalised part has index 2, so the package is kotlin.collections
        // and the name Map.Entry. An unmapped name returns null.
        val parts = (javaToKotlin[fqName.asString()] ?: return null).split('.')
        val first = parts.indexOfFirst { it[0].isUpperCase() }
        return ClassIdRef(QualifiedName(parts.take(first).joinToString(".")), SimpleName(parts.drop(first).joinToString(".")))
    }
}

object DescriptorNames {
    fun fqNameOf(descriptor: ClassDescriptorModel) = descriptor.fqName
}

object DescriptorHelpers {
    fun moduleOf(descriptor: ClassDescriptorModel) = descriptor.module
}

object ListBuilders {
    fun <T> listOfValue(value: T) = listOf(value)
}

object ArrayHelpers {
    fun <T> toList(array: Array<T>) = array.toList()

    /**
     * Null for an empty array.
     */
    fun <T> elementOrNull(array: Array<T>) = array.firstOrNull()
}

object CollectionSizes {
    /**
     * Non-collections report 10, a size hint rather than a count.
     */
    fun sizeOrDefault(items: Iterable<*>) = if (items is Collection<*>) items.size else 10
}

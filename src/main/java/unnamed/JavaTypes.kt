/*
 * Wraps java.lang.reflect types in JavaTypeRef nodes. JavaTypeRef.of chooses primitive, array,
 * wildcard or classifier by the reflect type's form, recursing into array components.
 * ClassifierTypeRef exposes a class or type variable plus any type arguments. javaClassDescriptor
 * builds the descriptor of a Java class that is no built-in. It resolves the bounds of that
 * class's parameters lazily, through a LogBoxHost whose resolver maps the class's own type
 * variables back to the parameters being made.
 */
package unnamed

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

// Java types read through java.lang.reflect, as transformJavaType takes them.

abstract class JavaTypeRef(val annotations: List<AnnotationModel> = emptyList()) {
    companion object {
        /**
         * Class checks come first; parameterized types and type variables fall through to
         * ClassifierTypeRef. Example: int[] gives ArrayTypeRef(PrimitiveTypeRef(int)), and
         * List<String>[] is a GenericArrayType whose component is a ClassifierTypeRef.
         */
        fun of(type: Type): JavaTypeRef = when {
            type is Class<*> && type.isPrimitive -> PrimitiveTypeRef(type)
            type is Class<*> && type.isArray -> ArrayTypeRef(of(type.componentType))
            type is GenericArrayType -> ArrayTypeRef(of(type.genericComponentType))
            type is WildcardType -> WildcardTypeRef(type)
            else -> ClassifierTypeRef(type)
        }
    }
}

class PrimitiveTypeRef(val type: Class<*>) : JavaTypeRef()

class ArrayTypeRef(val componentType: JavaTypeRef) : JavaTypeRef()

class WildcardTypeRef(val wildcard: WildcardType) : JavaTypeRef() {
    /** B of `? super B` or `? extends B`; null for `?` and `? extends Object`. */
    fun bound(): JavaTypeRef? =
        (wildcard.lowerBounds.firstOrNull() ?: wildcard.upperBounds.firstOrNull()?.takeIf { it != Any::class.java })
            ?.let { JavaTypeRef.of(it) }
}

/** A class, a parameterized class or a type variable. */
class ClassifierTypeRef(val reflectType: Type) : JavaTypeRef() {
    /**
     * Any other Type implementation has no classifier.
     */
    val classifier: Any? = when (reflectType) {
        is Class<*> -> JavaClassRef(reflectType)
        is ParameterizedType -> JavaClassRef(reflectType.rawType as Class<*>)
        is TypeVariable<*> -> TypeParameterRef(reflectType)
        else -> null
    }

    /**
     * List.class is raw, String.class is not, and a ParameterizedType never is.
     */
    fun isRaw() = reflectType is Class<*> && reflectType.typeParameters.isNotEmpty()

    fun typeArguments(): List<JavaTypeRef?> =
        (reflectType as? ParameterizedType)?.actualTypeArguments?.map { JavaTypeRef.of(it) } ?: emptyList()
}

class JavaClassRef(val klass: Class<*>) {
    /**
     * Local and anonymous classes have no canonical name, so they give null.
     */
    fun fqName(): QualifiedName? = klass.canonicalName?.let(::QualifiedName)

    override fun toString(): String = klass.name
}

class TypeParameterRef(val variable: TypeVariable<*>) {
    override fun toString(): String = variable.name
}

/** Maps the Java type variables that the caller's declarations own to their Kotlin parameters. */
fun interface TypeParameterResolver {
    fun resolveTypeParameter(parameter: TypeParameterRef): TypeParameterModel?
}

/** A Java class that is no built-in, with its own type parameters bounded as in Java. */
internal fun javaClassDescriptor(classifier: JavaClassRef, context: ResolverContext): ClassDescriptorModel {
    val variables = classifier.klass.typeParameters
    val parameters = ArrayList<TypeParameterModel>()
    // The resolver reads parameters, which is still empty here. This works because bounds are
    // computed lazily, after mapTo below has filled the list. A variable of another declaration
    // has index -1 and resolves to null.
    val host = LogBoxHost(context, TypeParameterResolver { parameters.getOrNull(variables.indexOf(it.variable)) })
    // Mask 7 sets bit 0, so forAnnotationParameter is false.
    val attributes = TypeAttributeFactory.toAttributes(TypeUsage.COMMON, false, null, 7)
    variables.mapTo(parameters) { variable ->
        TypeParameterModel(SimpleName.identifier(variable.name), ProjectionVariance.INVARIANT) {
            // A bound that transformJavaType cannot resolve makes !! throw when the bounds are
            // first read.
            variable.bounds.map { host.transformJavaType(JavaTypeRef.of(it), attributes)!! }
        }
    }
    // Throws NullPointerException for a class without a canonical name.
    return ClassDescriptorModel(classifier.fqName()!!, context.components.moduleHolder, parameters)
}

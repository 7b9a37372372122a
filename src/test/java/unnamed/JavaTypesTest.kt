/*
 * Checks how host.transformJavaType turns Java reflection types into Kotlin types, by comparing
 * their rendered strings. k wraps a type with JavaTypeRef.of and builds attributes from a
 * TypeUsage and an annotation flag. f takes the generic type of one of F's public fields. The
 * host's type-parameter resolver maps only variables named T to the model t, so every other
 * variable stays unresolved.
 */
package unnamed

import java.lang.reflect.Type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JavaTypesTest {
    /**
     * The self-referential bound supplies the erased argument when Box is used raw, and it also
     * gives a variable, E, that cannot be resolved.
     */
    class Box<E : Comparable<E>>

    @Suppress("unused")
    class F<T> {
        /**
         * JvmField exposes each property as a public Java field, so getField finds it together
         * with its generic signature, and the use-site in and out become Java wildcards.
         */
        @JvmField var l: List<String>? = null
        @JvmField var h: HashMap<String, Int>? = null
        @JvmField var k: Class<*>? = null
        @JvmField var lo: MutableList<out Number>? = null
        @JvmField var li: MutableList<in String>? = null
        @JvmField var cm: Comparator<in String>? = null
        @JvmField var ct: Comparable<in T>? = null
        @JvmField var mi: MutableMap<String, in Int>? = null
        @JvmField var ls: List<*>? = null
    }

    /**
     * The resolver holder is filled with a DataHolder over this same context before the host below
     * is built.
     */
    private val context = ResolverContext(ResolverComponents()).also { it.components.resolverHolder.resolver = DataHolder(it) }
    private val t = TypeParameterModel(SimpleName("T"), ProjectionVariance.INVARIANT) { emptyList() }
    private val host = LogBoxHost(context, TypeParameterResolver { p -> t.takeIf { p.variable.name == "T" } })

    /**
     * The annotation flag also picks the last argument: 6 instead of 7.
     */
    private fun k(type: Type, usage: TypeUsage = TypeUsage.COMMON, ann: Boolean = false) =
        host.transformJavaType(JavaTypeRef.of(type), TypeAttributeFactory.toAttributes(usage, ann, null, if (ann) 6 else 7)).toString()

    private fun f(name: String) = F::class.java.getField(name).genericType

    /**
     * A flexible platform String, ranging from non-null to nullable.
     */
    private val s = "kotlin.String..kotlin.String?"

    @Test
    fun resolvesJavaTypes() {
        assertEquals("kotlin.Int", k(Int::class.javaPrimitiveType!!))
        assertEquals("kotlin.Unit", k(Void.TYPE))
        // A read-only Java List becomes flexible, between MutableList and a nullable List.
        assertEquals("kotlin.collections.MutableList<$s>..kotlin.collections.List<$s>?", k(f("l")))
        val h = "java.util.HashMap<$s, kotlin.Int..kotlin.Int?>"
        assertEquals("$h..$h?", k(f("h")))
    }

    @Test
    fun flexibleOnlyInCommonUse() {
        assertEquals(s, k(String::class.java))
        // Supertype use drops the flexible bounds.
        assertEquals("kotlin.String", k(String::class.java, TypeUsage.SUPERTYPE))
        assertEquals("kotlin.collections.MutableList<$s>", k(f("l"), TypeUsage.SUPERTYPE))
        assertEquals("kotlin.IntArray..kotlin.IntArray?", k(IntArray::class.java))
        // In annotation use, arrays are exact, Class<*> becomes KClass<*> and Object becomes Any.
        assertEquals("kotlin.IntArray", k(IntArray::class.java, ann = true))
        assertEquals("kotlin.Array<kotlin.Int>", k(Array<Int>::class.java, ann = true))
        assertEquals("kotlin.reflect.KClass<*>", k(f("k"), ann = true))
        assertEquals("kotlin.Any", k(Any::class.java, ann = true))
    }

    @Test
    fun wildcardsProject() {
        val n = "kotlin.Number..kotlin.Number?"
        // An extends-wildcard gives an out projection, which is dropped in the List bound because
        // List is already covariant. A super-wildcard keeps in on both bounds.
        assertEquals("kotlin.collections.MutableList<out $n>..kotlin.collections.List<$n>?", k(f("lo")))
        assertEquals("kotlin.collections.MutableList<in $s>..kotlin.collections.MutableList<in $s>?", k(f("li")))
        assertEquals("java.util.Comparator<in $s>", k(f("cm"), TypeUsage.SUPERTYPE))
        // T resolves through the resolver to t and is shown flexible. The in is not repeated,
        // because the parameter of Comparable is already in.
        assertEquals("kotlin.Comparable<T..T?>", k(f("ct"), TypeUsage.SUPERTYPE))
        // In annotation use, an in-projected value argument renders as a star.
        assertEquals("kotlin.collections.Map<$s, *>", k(f("mi"), ann = true))
        assertEquals("kotlin.collections.MutableList<*>..kotlin.collections.List<*>?", k(f("ls")))
    }

    @Test
    fun rawTypesAreErased() {
        // A raw type uses Any? arguments for its lower bound and stars for its upper bound. In
        // supertype use the upper bound is non-null.
        assertEquals("raw (kotlin.collections.MutableList<kotlin.Any?>..kotlin.collections.List<*>?)", k(java.util.List::class.java))
        assertEquals("raw (kotlin.collections.MutableList<kotlin.Any?>..kotlin.collections.MutableList<*>)", k(java.util.List::class.java, TypeUsage.SUPERTYPE))
        assertEquals("raw (java.util.HashMap<kotlin.Any?, kotlin.Any?>..java.util.HashMap<*, *>?)", k(java.util.HashMap::class.java))
        val box = Box::class.java.canonicalName
        // A bounded parameter is erased to its bound, star-projected and nullable.
        assertEquals("raw ($box<kotlin.Comparable<*>?>..$box<*>?)", k(Box::class.java))
    }

    @Test
    fun unresolvedAndUnsupported() {
        val e = Box::class.java.typeParameters[0]
        // E is not named T, so the resolver yields null, and the result is an error type in both
        // usages.
        assertEquals("[Error type: UNRESOLVED_JAVA_CLASS E]", k(e))
        assertEquals("[Error type: UNRESOLVED_JAVA_CLASS E]", k(e, TypeUsage.SUPERTYPE))
        val x = assertThrows(IllegalStateException::class.java) {
            // An anonymous JavaTypeRef subclass matches no known kind, so the call throws.
            host.transformJavaType(object : JavaTypeRef() {}, TypeAttributeFactory.toAttributes(TypeUsage.COMMON, false, null, 7))
        }
        assertTrue(x.message!!.startsWith("Unsupported type: "))
    }
}

// Stand-in for the part of the Compose runtime that the lowered lifecycle start effect drives: a
// composer keeping each restart group's compared and remembered values from one pass to the next.
// The served runtime does not take the calls as the code makes them.
package androidx.compose.runtime

object Composer {
    /** What rememberedValue gives before anything was remembered. */
    @JvmField
    val Empty: Any = object {
        override fun toString() = "Empty"
    }
}

/** The scope of a restart group; whoever recomposes calls block to run the group again. */
class RecomposeScopeImpl {
    var block: ((GapComposer, Int) -> Unit)? = null
}

/**
 * A top-level restart group is one composition pass, found again by its key in the next pass;
 * groups inside it are found by their place. Each group's slots are read and written in order.
 */
class GapComposer(private val locals: Map<Any, Any?> = emptyMap()) {

    private class Group(val key: Int) {
        val slots = ArrayList<Any?>()
        val children = ArrayList<Group>()
        val scope = RecomposeScopeImpl()
        var slot = 0
        var child = 0
        var composed = false
    }

    private val roots = HashMap<Int, Group>()
    private val stack = ArrayList<Group>()

    /** The provided locals never change for this composer, so defaults are never stale. */
    val defaultsInvalid: Boolean = false

    fun startRestartGroup(key: Int) {
        val parent = stack.lastOrNull()
        val group = if (parent == null) {
            roots.getOrPut(key) { Group(key) }
        } else {
            val index = parent.child++
            parent.children.getOrNull(index)?.takeIf { it.key == key } ?: Group(key).also {
                if (index < parent.children.size) parent.children[index] = it else parent.children.add(it)
            }
        }
        group.slot = 0
        group.child = 0
        stack.add(group)
    }

    fun endRestartGroup(): RecomposeScopeImpl? {
        val group = stack.removeAt(stack.lastIndex)
        group.composed = true
        // Always hands back the scope, where Compose's own composer returns null for a group that
        // needs no restart.
        return group.scope
    }

    /** The group runs on its first pass, when an argument changed, or when bit 0 of flags forces it. */
    fun shouldExecute(flags: Int, changed: Boolean): Boolean =
        changed || (flags and 1) != 0 || !stack.last().composed

    /** Defaults take no slots here: consume reads the provided locals directly. */
    fun startDefaults() {}

    fun endDefaults() {}

    /** Slots that are not visited keep their values, so skipping needs nothing more. */
    fun skipToGroupEnd() {}

    fun consume(local: Any): Any? = locals[local]

    fun changed(value: Any?): Boolean = (next() != value).also { store(value) }

    fun changedInstance(value: Any?): Boolean = (next() !== value).also { store(value) }

    fun rememberedValue(): Any? = next().also { store(it) }

    /** Stores into the slot that rememberedValue just read. */
    fun updateRememberedValue(value: Any?) {
        val group = stack.last()
        group.slots[group.slot - 1] = value
    }

    private fun next(): Any? = stack.last().let { it.slots.getOrElse(it.slot) { Composer.Empty } }

    private fun store(value: Any?) {
        val group = stack.last()
        if (group.slot < group.slots.size) group.slots[group.slot] = value else group.slots.add(value)
        group.slot++
    }
}

object Updater {

    /**
     * Runs effect when first composed; when key1 or key2 changed, disposes the previous effect
     * first and runs it again. The effect returns its dispose action.
     */
    @JvmStatic
    fun DisposableEffect(key1: Any?, key2: Any?, effect: Function1<*, *>, composer: GapComposer) {
        val invalid = composer.changed(key1) or composer.changed(key2)
        val previous = composer.rememberedValue()
        // Here the effect runs at once, during the call, and is disposed only when a key changes;
        // Compose runs it after the composition applies and also disposes it when it leaves.
        if (invalid || previous === Composer.Empty) {
            (previous as? Function0<*>)?.invoke()
            @Suppress("UNCHECKED_CAST")
            composer.updateRememberedValue((effect as (Any?) -> () -> Unit).invoke(null))
        }
    }
}

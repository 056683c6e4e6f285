/*
 * Checks that Trace.LifecycleStartEffect starts its effect on STARTED and stops it on falling
 * below. It also checks that the effect stops and restarts when the first argument changes. A
 * GapComposer supplies the test's lifecycle owner.
 */
package androidx.tracing

import androidx.compose.runtime.GapComposer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Test

class LifecycleStartEffectTest {

    private val events = ArrayList<String>()
    private val owner = object : LifecycleOwner {
        // createUnsafe lets the test set states without main-thread checks.
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
    }
    private val composer = GapComposer(mapOf(LocalLifecycleOwner to owner))
    private var run = 0
    /**
     * Each start takes the next number, so the events tell runs apart.
     */
    private val effects: LifecycleStartStopEffectScope.() -> () -> Unit = {
        val id = ++run
        events += "start $id"
        onStopOrDispose { events += "stop $id" }
    }

    private fun compose(key: Boolean) = Trace.LifecycleStartEffect(key, "key", null, effects, composer, 0)

    @Test
    fun effectFollowsTheLifecycleAndItsKeys() {
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        compose(true)
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        // Going from CREATED to RESUMED passes STARTED, so run 2 starts.
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        assertEquals(listOf("start 1", "stop 1", "start 2"), events)
        // The same argument again adds no events.
        compose(true)
        assertEquals(3, events.size)
        compose(false)
        assertEquals(listOf("start 1", "stop 1", "start 2", "stop 2", "start 3"), events)
    }
}

// Stand-ins for two R8 lambdas merged under these names, each in the one role the lifecycle start
// effect gives it. The trailing Int is R8's merged-class id.
package androidx.compose.material3

import androidx.compose.runtime.GapComposer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.tracing.Trace

/** Runs LifecycleStartEffect again with the same arguments. */
class `MaterialThemeKt$$ExternalSyntheticLambda0`(
    private val key1: Boolean?,
    private val key2: Any?,
    private val owner: LifecycleOwner?,
    private val effects: Function1<*, *>,
    private val changed: Int,
    @Suppress("UNUSED_PARAMETER") id: Int,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, force: Int) =
        Trace.LifecycleStartEffect(key1, key2, owner, effects, composer, changed or 1)
}

/**
 * The disposable effect: runs the effects block in scope on ON_START and its stop block on ON_STOP;
 * disposing stops observing and runs the stop block if the effect is still started.
 */
class `AppBarKt$$ExternalSyntheticLambda9`(
    private val owner: LifecycleOwner?,
    private val scope: LifecycleStartStopEffectScope,
    private val effects: Function1<*, *>,
    @Suppress("UNUSED_PARAMETER") id: Int,
) : (Any?) -> () -> Unit {

    override fun invoke(effectScope: Any?): () -> Unit {
        val lifecycle = owner!!.lifecycle
        var onStop: (() -> Unit)? = null
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                @Suppress("UNCHECKED_CAST")
                onStop = (effects as (LifecycleStartStopEffectScope) -> () -> Unit).invoke(scope)
            } else if (event == Lifecycle.Event.ON_STOP) {
                onStop?.invoke()
                onStop = null
            }
        }
        lifecycle.addObserver(observer)
        return {
            lifecycle.removeObserver(observer)
            onStop?.invoke()
            onStop = null
        }
    }
}

// Stand-ins for lifecycle-runtime-compose's start effect pieces (the served jar needs the real
// Compose runtime) and the R8 lambda that restarts LifecycleStartEffectImpl; its Int is R8's
// merged-class id.
package androidx.lifecycle.compose

import androidx.compose.runtime.GapComposer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.tracing.Trace

/** The composition local holding the lifecycle owner. */
object LocalLifecycleOwner

/** The receiver of the effects block: the owner's lifecycle, and what to run on stop or dispose. */
class LifecycleStartStopEffectScope(override val lifecycle: Lifecycle) : LifecycleOwner {

    fun onStopOrDispose(block: LifecycleOwner.() -> Unit): () -> Unit = { block() }
}

class `LifecycleEffectKt$$ExternalSyntheticLambda2`(
    private val owner: LifecycleOwner?,
    private val scope: LifecycleStartStopEffectScope,
    private val effects: Function1<*, *>,
    private val changed: Int,
    @Suppress("UNUSED_PARAMETER") id: Int,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, force: Int) =
        Trace.LifecycleStartEffectImpl(owner, scope, effects, composer, changed or 1)
}

// Stand-in for emoji2's flatbuffer table of emoji metadata (emoji2 is served only as an AAR).
package androidx.emoji2.text.flatbuffer

import java.nio.ByteBuffer

class MetadataList {
    @JvmField var bb: ByteBuffer? = null
    @JvmField var bb_pos: Int = 0
    @JvmField var vtable_start: Int = 0
    @JvmField var vtable_size: Int = 0
}

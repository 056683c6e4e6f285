// Stand-ins for the emoji2 classes the app names (emoji2 is served only as an AAR).
package androidx.emoji2.text

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import androidx.collection.internal.Lock
import androidx.core.provider.FontRequest

class DefaultEmojiCompatConfig {

    /** Reads the signatures through GET_SIGNING_CERTIFICATES, as API 28 and up ask. */
    class DefaultEmojiCompatConfigHelper_API28(id: Int) : Lock(id) {
        override fun getSigningSignatures(packageManager: PackageManager, packageName: String): Array<Signature> =
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners ?: emptyArray()
    }
}

/** An emoji config whose metadata comes from a downloadable font. */
class FontRequestEmojiCompatConfig(val metadataLoader: FontRequestMetadataLoader) {

    class FontRequestMetadataLoader(val context: Context, val request: FontRequest)
}

/** Emoji metadata once loaded. */
class MetadataRepo

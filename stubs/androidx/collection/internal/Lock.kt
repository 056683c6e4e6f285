// Stand-in for the class R8 merged under this name: here it reads a package's signatures the way
// emoji2's default config does below API 28. The Int is R8's merged-class id.
package androidx.collection.internal

import android.content.pm.PackageManager
import android.content.pm.Signature

open class Lock(@Suppress("UNUSED_PARAMETER") id: Int) {

    @Suppress("DEPRECATION")
    open fun getSigningSignatures(packageManager: PackageManager, packageName: String): Array<Signature> =
        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
}

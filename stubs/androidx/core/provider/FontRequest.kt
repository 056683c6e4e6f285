// Stand-in for androidx.core.provider.FontRequest (served only as an AAR): the downloadable font
// a font provider is asked for.
package androidx.core.provider

class FontRequest(
    val providerAuthority: String,
    val providerPackage: String,
    val query: String,
    val certificates: List<List<ByteArray>>,
    val certificatesArrayResId: Int?,
    val identifier: String?,
)

// Stand-in for customview-poolingcontainer's per-view holder (served only as an AAR); the app only
// creates it and keeps it on the view.
package androidx.customview.poolingcontainer

/**
 * Keeps no listeners, so nothing runs on release, unlike the library's holder, which calls each
 * added listener's onRelease.
 */
class PoolingContainerListenerHolder

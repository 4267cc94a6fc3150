@file:JvmName("AuthRepositoryKt")

package ai.garvozo.auth

/**
 * Whether the per-user Koin scope must be (re)opened for [newUserId] (null = signed out): when
 * there is no live scope yet or the user id changed. The same id keeps the existing scope.
 */
internal fun shouldOpenUserScope(
    hasLiveScope: Boolean,
    currentUserId: String?,
    newUserId: String?,
): Boolean = !hasLiveScope || currentUserId != newUserId

package ai.garvozo.auth

/** Persistence abstraction for [UserAccountDto]. */
interface AccountCache {
    /**
     * Null means no usable account is cached; callers must handle it.
     */
    fun load(): UserAccountDto?
    fun save(account: UserAccountDto)
    fun clear()
}

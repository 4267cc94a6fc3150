package ai.garvozo.auth

/** No-op cache: stores nothing and always loads null. */
object NoOpAccountCache : AccountCache {
    /**
     * Save and clear do nothing, so load never returns a saved account.
     */
    override fun load(): UserAccountDto? = null
    override fun save(account: UserAccountDto) {}
    override fun clear() {}
}

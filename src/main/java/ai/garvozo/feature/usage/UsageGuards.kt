package ai.garvozo.feature.usage

/**
 * Whether the user can afford an action that costs [requiredCredits].
 *
 * When [isUnlimited] is true the user always passes regardless of
 * [creditsAvailable].
 */
public fun canAfford(
    creditsAvailable: Int,
    requiredCredits: Int,
    isUnlimited: Boolean = false,
): Boolean {
    if (isUnlimited) return true
    // An equal balance passes, so 5 available covers a cost of 5.
    return creditsAvailable >= requiredCredits
}

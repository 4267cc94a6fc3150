package ai.garvozo.auth

/** Error in the OAuth callback. */
class OAuthCallbackException(message: String) : Exception(message)

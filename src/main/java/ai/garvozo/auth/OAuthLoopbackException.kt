/*
 * Wraps a loopback OAuth failure with its OAuthPhase and original cause.
 */
package ai.garvozo.auth

class OAuthLoopbackException(val phase: OAuthPhase, cause: Throwable) :
    Exception("OAuth loopback failed at phase=${phase.label}: ${cause.message}", cause)

/*
 * Declares UserSession, an empty class with no fields, methods or state.
 */
package ai.garvozo.di

class UserSession

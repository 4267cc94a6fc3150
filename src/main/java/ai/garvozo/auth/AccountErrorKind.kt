/*
 * Three categories of account-loading failure: authentication, network and server.
 */
package ai.garvozo.auth

enum class AccountErrorKind { Auth, Network, Server }

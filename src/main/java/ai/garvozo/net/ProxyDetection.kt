package ai.garvozo.net

import java.net.ProxySelector
import java.net.URI
import java.util.concurrent.TimeUnit

/** The proxies the JVM would use for [url], e.g. "DIRECT" or "HTTP proxy:3128", for diagnostics. */
fun detectSystemProxy(url: String): String =
    runCatching { ProxySelector.getDefault().select(URI(url)).joinToString(",") { it.toString() } }
        .getOrElse { "error:${it::class.simpleName}" }

/** The system's proxy auto-config (PAC) URL, or "none", for diagnostics. */
fun detectAutoConfigUrl(): String {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    val command = when {
        os.contains("win") -> listOf(
            "reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "/v", "AutoConfigURL",
        )
        os.contains("mac") -> listOf("scutil", "--proxy")
        else -> listOf("gsettings", "get", "org.gnome.system.proxy", "autoconfig-url")
    }
    val output = runCatching {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy()
        process.inputStream.bufferedReader().readText()
    }.getOrDefault("")
    // reg: "AutoConfigURL REG_SZ <url>"; scutil: "ProxyAutoConfigURLString : <url>"; gsettings: '<url>'.
    val pac = output.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.contains("AutoConfigURL") || it.startsWith("'") }
        ?.substringAfterLast(' ')?.trim('\'')
    return pac?.takeIf { it.isNotBlank() } ?: "none"
}

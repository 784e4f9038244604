/*
 * Tells whether a URL points at a test server by checking it against a fixed host list.
 */
package net.belteria.cibo.configuration.factory

object TestServer {
    // hosts that identify a test server
    val urls = listOf(
        "app-test.vendor.example",
        "backend01-test.transit.example",
        "backend11-test.transit.example",
        "service-test.demo.vendor.example",
        "service-test.vendor.example",
        "service-test2.vendor.example"
    )
    fun isTestServer(url: String): Boolean = urls.any(url::contains)
}

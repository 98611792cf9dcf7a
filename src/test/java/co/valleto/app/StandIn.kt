package co.valleto.app

import co.valleto.server.StandInServer
import java.io.File
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** Starts the stand-in server in this JVM, on a free loopback port, points Api at it and lets its central ring the SIP stand-in. */
class StandIn : ExternalResource() {
    private var server: StandInServer? = null

    /** [change] edits the seed before the server reads it. */
    fun start(change: (JSONObject) -> Unit = {}): StandInServer {
        val seed = JSONObject(File(System.getProperty("valleto.seed")).readText()).also(change)
        return StandInServer(seed).start().also { server = it; System.setProperty("valleto.endpoint", it.endpoint)
            it.invite = { extension, callID, from -> SipEngine.invite(extension, callID, from) } }
    }

    override fun after() {
        server?.stop()
        System.clearProperty("valleto.endpoint")
    }
}

// Stand-in for the collection server, which can't be had here: it listens on 127.0.0.1 at the port
// it is given, accepts the library's uploads, keeps what they held and prints a line for each
// message, user and set of user properties.
package collector

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.MessageBatch
import io.heap.core.common.proto.TrackProtos.UserIdentification
import io.heap.core.common.proto.TrackProtos.UserProperties
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Collector(port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val messages = CopyOnWriteArrayList<Message>()
    val users = CopyOnWriteArrayList<UserIdentification>()
    val userProperties = CopyOnWriteArrayList<UserProperties>()

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/api/", ::handle)
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val body = it.requestBody.readBytes()
            val lines = when (it.requestURI.path.removePrefix("/api/")) {
                "track" -> MessageBatch.parseFrom(body).messagesList.map { message -> messages.add(message); describe(message) }
                "identify" -> UserIdentification.parseFrom(body).let { user ->
                    users.add(user)
                    listOf("user env=${user.envId} user=${user.userId} identity=${user.identity}")
                }
                "add_user_properties" -> UserProperties.parseFrom(body).let { properties ->
                    userProperties.add(properties)
                    listOf("user properties env=${properties.envId} user=${properties.userId} properties=${properties.propertiesMap}")
                }
                else -> null
            }
            lines?.forEach(::println)
            it.sendResponseHeaders(if (lines == null) 404 else 200, -1)
        }
    }

    private fun describe(message: Message): String {
        val event = message.event
        val (kind, name, properties) = when {
            message.hasPageviewMessage() -> Triple("pageview", message.pageview.title, message.pageview.propertiesMap)
            event.hasCustom() -> Triple("event", event.custom.name, event.custom.propertiesMap)
            event.hasInteraction() -> Triple("interaction", event.interaction.kind, event.interaction.sourcePropertiesMap)
            event.hasVersionChange() -> Triple("version change", event.versionChange.currentVersion.version, emptyMap())
            else -> Triple("message", "", emptyMap())
        }
        return "$kind env=${message.envId} user=${message.userId} session=${message.session.id} name=$name " +
            "properties=$properties event properties=${message.propertiesMap}"
    }

    override fun close() = server.stop(0)
}

/** Runs the collector on the port given as the first argument, or the collector.port property. */
fun main(args: Array<String>) {
    val port = (args.firstOrNull() ?: System.getProperty("collector.port") ?: "8089").toInt()
    Collector(port)
    println("Collector listening on 127.0.0.1:$port")
}

// Replacement for the association's web server, which cannot be had here: a small HTTP server on
// 127.0.0.1 that answers what ApiService asks, computed from stubs/server-data.json. Runs and
// tests point the app at it with the system property "amicale.baseUrl" (see RetrofitClient).
package amicale.server

import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Year
import java.util.Base64
import java.util.Collections
import javax.imageio.ImageIO

class AmicaleServer(
    dataFile: File = File("stubs/server-data.json"),
    /** The year a paid-up member's last payment must reach. */
    private val currentYear: Int = Year.now().value
) {
    class Member(val login: String, val password: String, val name: String, val number: Int, val mail: String, val lastYear: Int?)
    class News(val id: Int, val date: String, var views: Int, val title: String, val detail: String?, val html: String?, val stored: String?)
    class Partner(val id: String, val title: String, val content: String, val website: String?, val views: String?, val logo: String?)
    class Data(val version: List<Int>, val members: List<Member>, val news: List<News>, val partners: List<Partner>)

    private val gson = Gson()
    private val data: Data = dataFile.reader().use { gson.fromJson(it, Data::class.java) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Bug reports received through mail.php, oldest first. */
    val bugReports: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    /** Request lines received, method and URL, as a web server's access log records them. */
    val accessLog: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The URL the app is pointed at, ending in "/". */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): AmicaleServer {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        accessLog.add("${exchange.requestMethod} ${exchange.requestURI}")
        // Fields of a form-encoded POST body are read like those of the query string.
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = listOf(exchange.requestURI.rawQuery ?: "", body).joinToString("&").split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val path = exchange.requestURI.path.removePrefix("/")
        when {
            exchange.requestMethod == "HEAD" -> send(exchange, 200, "text/plain", ByteArray(0))
            path == "qrCode/carte-adherent.php" && query["actAPI"] == "memberCardFromApp" -> json(exchange, memberCard(query["id"]))
            path == "mail.php" -> bugReport(exchange, query)
            path == "" -> api(exchange, query)
            imagePaths().contains(path) -> send(exchange, 200, "image/png", png(path))
            else -> send(exchange, 404, "text/plain", "Introuvable".toByteArray())
        }
    }

    private fun api(exchange: HttpExchange, query: Map<String, String>) {
        when (query["actAPI"]) {
            "connect" -> json(exchange, listOf(login(query["login"], query["password"])))
            "partNews" -> json(exchange, newsPage(query["page"]?.toIntOrNull() ?: 1, query["lenght"]?.toIntOrNull() ?: 10))
            "getNews" -> {
                val news = data.news.firstOrNull { it.id.toString() == query["id"] }
                if (news == null) send(exchange, 404, "text/plain", "Actualité introuvable".toByteArray())
                else json(exchange, article(news))
            }
            "getAllPartnersJ" -> json(exchange, data.partners.map {
                mapOf("id" to it.id, "title" to it.title, "content" to it.content, "website_url" to it.website,
                    "views_number" to it.views, "thumbnail" to it.logo)
            })
            "getLastAppVersion" -> json(exchange, listOf(mapOf(
                "version1" to data.version[0], "version2" to data.version[1], "version3" to data.version[2])))
            "lostPassword" -> {
                val member = data.members.firstOrNull { it.mail.equals(query["email"], ignoreCase = true) }
                json(exchange, listOf(
                    if (member != null) mapOf("result" to "1", "message" to "Un e-mail de récupération a été envoyé à ${member.mail}.")
                    else mapOf("result" to "0", "message" to "Aucun adhérent n'utilise cette adresse e-mail.")
                ))
            }
            else -> send(exchange, 400, "text/plain", "actAPI inconnue".toByteArray())
        }
    }

    private fun login(login: String?, password: String?): Map<String, Any?> {
        val member = data.members.firstOrNull { it.login == login && it.password == password }
            ?: return mapOf("connecte" to 0, "status" to "Identifiants invalides")
        return mapOf("connecte" to 1, "status" to "ok", "token" to java.util.UUID.randomUUID().toString(),
            "userDisplay" to member.name, "userId" to member.number.toString(), "userMail" to member.mail)
    }

    private fun newsPage(page: Int, length: Int): List<Map<String, Any?>> {
        if (page < 1 || length < 1) return emptyList()
        val sorted = data.news.sortedByDescending { it.date }
        val pages = (sorted.size + length - 1) / length
        return sorted.drop((page - 1) * length).take(length).map {
            mapOf("id" to it.id, "title" to it.title, "detail" to it.detail, "thumbnail" to baseUrl + newsImage(it),
                "actualPage" to page, "nbPages" to pages)
        }
    }

    private fun article(news: News): Map<String, Any?> {
        synchronized(news) { news.views++ }
        val content = news.stored
            ?: ("data:text/html;base64," + Base64.getEncoder().encodeToString(news.html!!.replace("{base}", baseUrl).toByteArray()))
        return mapOf("title" to news.title, "views_number" to news.views, "creation_date" to news.date, "content" to content,
            "thumbnail" to baseUrl + newsImage(news))
    }

    private fun memberCard(id: String?): Map<String, Any?> {
        val member = data.members.firstOrNull { it.number.toString() == id }
            ?: return mapOf("status" to "error", "message" to "Adhérent inconnu")
        val upToDate = member.lastYear != null && member.lastYear >= currentYear
        return mapOf("status" to "success", "user_display" to member.name, "user_id" to member.number,
            "derniere_cotisation" to (member.lastYear?.toString() ?: "N/A"), "adherent_a_jour" to upToDate,
            "statut_cotisation" to if (upToDate) "À JOUR" else "NON À JOUR",
            "qrcode_base64" to Base64.getEncoder().encodeToString(qrCode(member.number.toString())))
    }

    private fun bugReport(exchange: HttpExchange, query: Map<String, String>) {
        val fields = listOf("userDisplay", "email", "reportBug", "salt")
        val missing = fields.filter { query[it].isNullOrBlank() }
        if (missing.isNotEmpty()) {
            send(exchange, 200, "text/plain; charset=utf-8", "Erreur : champ manquant (${missing.joinToString()})".toByteArray())
            return
        }
        val report = fields.take(3).associateWith { query.getValue(it) }
        bugReports.add(report)
        println("Signalement de bug reçu : $report")
        send(exchange, 200, "text/plain; charset=utf-8", "envoyé".toByteArray())
    }

    private fun newsImage(news: News) = "images/news-${news.id}.png"

    private fun imagePaths() = data.news.map { newsImage(it) } + data.partners.mapNotNull { it.logo }

    /** A small image of one colour, chosen from the path, so each image can be told apart. */
    private fun png(path: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(path.hashCode() and 0xFFFFFF)
        graphics.fillRect(0, 0, 64, 64)
        graphics.dispose()
        return encode(image)
    }

    private fun qrCode(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix.get(x, y)) 0x000000 else 0xFFFFFF)
        }
        return encode(image)
    }

    private fun encode(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    private fun json(exchange: HttpExchange, body: Any) =
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Runs the server alone: prints its URL and the bug reports it receives. */
fun main() {
    val server = AmicaleServer().start()
    println("Serveur de remplacement sur ${server.baseUrl}")
}

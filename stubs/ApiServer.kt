/*
 * Stand-in for the app's API server, not the real one: a small working replacement on the JDK's
 * com.sun.net.httpserver that keeps its data in memory, seeded from stubs/seed.json. It serves the
 * API that MainActivity calls, on this machine only (127.0.0.1).
 * Rule for scores: a day's points are its steps / 100 (whole points), its distance 0.7 m per step.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(port: Int = 8080) {
    class User(val id: Int, val name: String, val email: String, var password: String, val company: String) {
        var avatar = ""
        var teamId: Int? = null
        val days = sortedMapOf<String, Long>()
        val points get() = days.values.sumOf { points(it) }
        val distanceKm get() = days.values.sum() * 0.0007
    }

    companion object {
        /** The scoring rule stated at the top of this file. */
        fun points(steps: Long) = steps / 100
    }

    class Team(val id: Int, val name: String, val category: String, val captainId: Int)

    private class ApiError(val code: Int, message: String) : Exception(message)

    val users = mutableMapOf<Int, User>()
    val teams = mutableMapOf<Int, Team>()
    /** Sent invitations as (teamId, userId). */
    val invitations = mutableListOf<Pair<Int, Int>>()
    private val sessions = mutableMapOf<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val seed = JSONObject(File("stubs/seed.json").readText())
        for (t in seed.getJSONArray("teams").objects()) {
            teams[t.getInt("id")] = Team(t.getInt("id"), t.getString("name"), t.getString("category"), t.getInt("captain"))
        }
        for (u in seed.getJSONArray("users").objects()) {
            val user = User(u.getInt("id"), u.getString("full_name"), u.getString("email"), u.getString("password"), u.getString("company"))
            if (u.has("team")) user.teamId = u.getInt("team")
            u.optJSONObject("days")?.let { days -> days.keys().forEach { user.days[it] = days.getLong(it) } }
            users[user.id] = user
        }
        server.createContext("/api/") { exchange ->
            val (code, reply) = try {
                200 to route(exchange)
            } catch (e: ApiError) {
                e.code to JSONObject().put("error", e.message)
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

    private fun role(user: User) = if (teams[user.teamId]?.captainId == user.id) "captain" else "member"

    private fun member(user: User) = JSONObject().put("id", user.id).put("full_name", user.name).put("role", role(user))
        .put("points", user.points).put("distance_km", user.distanceKm).put("avatar_data", user.avatar)

    private fun teamJson(team: Team, viewer: User) = JSONObject().put("id", team.id).put("name", team.name)
        .put("category", team.category).put("role", if (viewer.teamId == team.id) role(viewer) else null)

    private fun membersOf(team: Team) = JSONArray(users.values.filter { it.teamId == team.id }.map { member(it) })

    private fun captainTeam(user: User) = teams[user.teamId]?.takeIf { it.captainId == user.id }
        ?: fail(403, "Это может только капитан команды")

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else JSONObject()
        if (path == "/api/login") {
            val user = users.values.firstOrNull { it.email.equals(body.optString("email"), true) && it.password == body.optString("password") }
                ?: fail(401, "Неверный e-mail или пароль")
            val token = UUID.randomUUID().toString()
            sessions[token] = user.id
            exchange.responseHeaders.add("Set-Cookie", "session=$token; Path=/; HttpOnly")
            return JSONObject().put("ok", true)
        }
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty().substringAfter("session=").substringBefore(';')
        val me = sessions[cookie]?.let { users[it] } ?: fail(401, "Войдите снова")
        val ok = JSONObject().put("ok", true)
        when (path) {
            "/api/profile" -> {
                val team = teams[me.teamId]
                return JSONObject()
                    .put("user", JSONObject().put("id", me.id).put("full_name", me.name).put("email", me.email)
                        .put("company", me.company).put("avatar_data", me.avatar))
                    .put("team", team?.let { teamJson(it, me).put("members", membersOf(it)) })
                    .put("days", JSONArray(me.days.map { (date, steps) ->
                        JSONObject().put("activity_date", date).put("steps", steps).put("points", points(steps))
                    }))
            }
            "/api/profile/avatar" -> {
                val data = body.optString("dataUrl")
                if (!data.startsWith("data:image/")) fail(400, "Нужна картинка")
                me.avatar = data
            }
            "/api/profile/password" -> {
                if (body.optString("currentPassword") != me.password) fail(400, "Текущий пароль неверен")
                if (body.optString("newPassword").length < 6) fail(400, "Новый пароль короче 6 символов")
                me.password = body.getString("newPassword")
            }
            "/api/profile/delete" -> {
                if (body.optString("currentPassword") != me.password) fail(400, "Неверный пароль")
                if (body.optString("confirmation") != "DELETE") fail(400, "Нет подтверждения")
                if (role(me) == "captain") deleteTeam(me.teamId!!)
                users.remove(me.id)
                sessions.values.removeAll { it == me.id }
            }
            "/api/teams" -> {
                if (me.teamId != null) fail(400, "Вы уже в команде")
                val name = body.optString("name").trim()
                if (name.isEmpty()) fail(400, "Введите название команды")
                if (body.optString("category") !in listOf("sport", "chill")) fail(400, "Неизвестная категория")
                val id = (teams.keys.maxOrNull() ?: 0) + 1
                teams[id] = Team(id, name, body.getString("category"), me.id)
                me.teamId = id
                return JSONObject().put("teamId", id)
            }
            "/api/teams/delete" -> deleteTeam(captainTeam(me).id)
            "/api/teams/search" -> {
                val text = query["q"].orEmpty().trim()
                return JSONObject().put("users", JSONArray(users.values
                    .filter { it.teamId == null && it.id != me.id && it.name.contains(text, true) }
                    .map { JSONObject().put("id", it.id).put("full_name", it.name) }))
            }
            "/api/teams/invitations" -> {
                val team = captainTeam(me)
                if (body.optInt("teamId") != team.id) fail(403, "Это не ваша команда")
                val user = users[body.optInt("userId")]?.takeIf { it.teamId == null } ?: fail(400, "Участник уже в команде")
                if (users.values.count { it.teamId == team.id } >= 10) fail(400, "В команде уже 10 участников")
                if (team.id to user.id in invitations) fail(400, "Приглашение уже отправлено")
                invitations += team.id to user.id
            }
            "/api/teams/view" -> {
                val team = teams[query["teamId"]?.toIntOrNull()] ?: fail(404, "Команда не найдена")
                return JSONObject().put("team", teamJson(team, me)).put("members", membersOf(team))
            }
            "/api/teams/members/remove" -> {
                val team = captainTeam(me)
                val user = users[body.optInt("userId")]?.takeIf { it.teamId == team.id && it.id != me.id }
                    ?: fail(400, "Участник не найден в команде")
                user.teamId = null
            }
            "/api/users/view" -> {
                val user = users[query["userId"]?.toIntOrNull()] ?: fail(404, "Участник не найден")
                return JSONObject().put("user", member(user).put("role", null))
                    .put("team", teams[user.teamId]?.let { JSONObject().put("id", it.id).put("name", it.name) })
            }
            "/api/steps/sync" -> {
                val days = body.optJSONArray("days") ?: fail(400, "Нет дней")
                days.objects().forEach { me.days[it.getString("date")] = it.getLong("steps") }
                return ok.put("days", days.length())
            }
            else -> fail(404, "Нет такого метода")
        }
        return ok
    }

    private fun deleteTeam(id: Int) {
        teams.remove(id)
        users.values.filter { it.teamId == id }.forEach { it.teamId = null }
        invitations.removeAll { it.first == id }
    }
}

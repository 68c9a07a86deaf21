/*
 * Runs the whole app in one activity: the layout holds five screens, and show() keeps exactly one
 * visible. Clicks start coroutines on lifecycleScope that call request(). request() runs
 * HttpURLConnection on the IO dispatcher, and the caller then fills views from the JSON reply back
 * on the main thread. The session cookie lives in shared preferences: signIn stores it, every
 * later call sends it, logoutParticipant clears it, and onCreate picks the first screen from it.
 * The listener classes for dialogs and insets forward into the top-level functions below, which
 * reach the activity through its public members. Steps are read from Health Connect per Moscow
 * calendar day and posted to the server.
 */
package ru.galbetia.edinymshagom

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Lazy because the activity's context is attached only after construction, so preferences can
     * be read no earlier than first use.
     */
    private val prefs by lazy { getSharedPreferences("edinymshagom", MODE_PRIVATE) }
    /**
     * show() hides every screen in this list but one, and onCreate hands the same views to the
     * insets listener for keyboard padding.
     */
    private val screens = listOf(
        R.id.welcomeView, R.id.participantView, R.id.profileView,
        R.id.participantTeamView, R.id.participantPublicProfileView
    )
    /**
     * The first value is the label shown in the spinner, the second is the code the server uses;
     * categoryLabel maps a code back to its label.
     */
    private val categories = listOf(Pair("Спортивная", "sport"), Pair("Прогулочная", "chill"))
    /**
     * Day boundaries for step sync are computed in this zone whatever the device zone is.
     */
    private val moscow = ZoneId.of("Europe/Moscow")
    private val stepsPermission = HealthPermission.getReadPermission(StepsRecord::class)
    private var healthClient: HealthConnectClient? = null

    /** Created on first use, so the app starts where no Health Connect provider is. */
    var healthConnect: HealthConnectClient
        get() = healthClient ?: HealthConnectClient.getOrCreate(this).also { healthClient = it }
        set(value) { healthClient = value }

    /** The session cookie of the signed-in participant, kept across starts; null when signed out. */
    var sessionCookie: String?
        get() = prefs.getString("session", null)
        set(value) = prefs.edit().putString("session", value).apply()

    /**
     * Result launchers must be registered before the activity starts, hence a property
     * initializer; a cancelled pick gives a null uri and nothing happens.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { showAvatarDialog(it) }
    }
    /**
     * On grant, chooseStepSource runs again and now passes its permission check; a denial does
     * nothing.
     */
    private val requestStepsPermission =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            if (stepsPermission in granted) lifecycleScope.launch { chooseStepSource() }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The first child of the content frame is the layout's own root view.
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val items = screens.map { findViewById<View>(it) }
        // Paddings are read once here, before any insets arrive, so each dispatch adds bar sizes
        // to the layout's own padding instead of stacking on the previous result. Each screen's
        // own bottom padding is saved the same way.
        ViewCompat.setOnApplyWindowInsetsListener(root, InsetsPaddingListener(
            root, root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom,
            root.paddingEnd, items, this, items.associateWith { it.paddingBottom }
        ))

        findViewById<Button>(R.id.loginButton).setOnClickListener { signIn() }
        findViewById<Button>(R.id.participantProfileButton).setOnClickListener { launchShowing(R.id.profileStatus) { openParticipantProfile() } }
        findViewById<View>(R.id.participantTeamCard).setOnClickListener { openTeamScreen(null) }
        findViewById<Button>(R.id.settingsButton).setOnClickListener { launchShowing(R.id.participantStatus) { chooseStepSource() } }
        findViewById<Button>(R.id.profileBackButton).setOnClickListener { showHome() }
        findViewById<Button>(R.id.profileAvatarEdit).setOnClickListener { pickAvatar.launch("image/*") }
        findViewById<View>(R.id.profileTeam).setOnClickListener { openTeamScreen(null) }
        findViewById<Button>(R.id.profileCreateTeamButton).setOnClickListener { showCreateTeamDialog() }
        findViewById<Button>(R.id.profileSavePassword).setOnClickListener { showPasswordDialog() }
        findViewById<Button>(R.id.profileLogoutButton).setOnClickListener { logoutParticipant() }
        findViewById<Button>(R.id.profileDeleteAccountButton).setOnClickListener { showDeleteAccountDialog() }
        findViewById<Button>(R.id.participantTeamBackButton).setOnClickListener { showHome() }
        // The button's tag must hold an Int team id by the time it is clicked, or the cast throws.
        findViewById<Button>(R.id.participantTeamInviteButton).setOnClickListener { showInviteMembersDialog(it.tag as Int) }
        findViewById<Button>(R.id.participantTeamDeleteButton).setOnClickListener { lifecycleScope.launch { deleteCurrentTeam(this@MainActivity) } }
        // Goes back to the team view as it was left, without reloading it.
        findViewById<Button>(R.id.participantPublicProfileBackButton).setOnClickListener { show(R.id.participantTeamView) }

        // The stored cookie is not checked here; if it is stale, the home load fails and its error
        // appears in participantStatus.
        if (sessionCookie == null) show(R.id.welcomeView) else showHome()
    }

    /**
     * Compares resource ids; an id not in screens hides every screen.
     */
    private fun show(screen: Int) = screens.forEach {
        findViewById<View>(it).visibility = if (it == screen) View.VISIBLE else View.GONE
    }

    /** Runs a load and shows its failure in the given status view. */
    private fun launchShowing(statusId: Int, block: suspend () -> Unit) = lifecycleScope.launch {
        try {
            block()
        } catch (e: Exception) {
            findViewById<TextView>(statusId).text = friendlyError(e, "Не удалось загрузить данные")
        }
    }

    private fun signIn() {
        val button = findViewById<Button>(R.id.loginButton)
        val status = findViewById<TextView>(R.id.welcomeStatus)
        // The email is trimmed but the password is not, so spaces in a password are sent as typed.
        val body = JSONObject()
            .put("email", findViewById<EditText>(R.id.welcomeEmailInput).text.toString().trim())
            .put("password", findViewById<EditText>(R.id.welcomePasswordInput).text.toString())
            .toString()
        // Blocks a second submit; the finally block re-enables the button whether sign-in
        // succeeded or failed.
        button.isEnabled = false
        status.text = "Входим…"
        lifecycleScope.launch {
            try {
                // Only the name=value part of Set-Cookie goes back to the server.
                sessionCookie = post("/api/login", body, null).second?.substringBefore(';')
                status.text = ""
                showHome()
            } catch (e: Exception) {
                status.text = friendlyError(e, "Не удалось войти")
            } finally {
                button.isEnabled = true
            }
        }
    }

    private fun showHome() {
        // The screen switches first, so the load's result or error lands on a visible screen.
        show(R.id.participantView)
        launchShowing(R.id.participantStatus) { loadParticipantHome() }
    }

    /**
     * Returns the reply body and the Set-Cookie header, which is null when the server sent none.
     */
    suspend fun post(path: String, body: String, cookie: String?): Pair<String, String?> =
        request("POST", path, body, cookie)

    suspend fun get(path: String, cookie: String?): String = request("GET", path, null, cookie).first

    /** A non-2xx reply throws an Exception whose message is the reply's error text. */
    private suspend fun request(method: String, path: String, body: String?, cookie: String?) =
        withContext(Dispatchers.IO) {
            // The path is appended to the base URL from resources, so callers pass it with a
            // leading slash.
            val connection = URL(getString(R.string.api_base_url) + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Each timeout is 15 s; a timeout surfaces as an IOException, which friendlyError
                // turns into the caller's fallback text.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                cookie?.let { connection.setRequestProperty("Cookie", it) }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Kotlin's toByteArray encodes as UTF-8, which matches the charset declared in
                    // Content-Type.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading the response code sends the request and blocks until the status line
                // arrives.
                val code = connection.responseCode
                val ok = code in 200..299
                // errorStream can be null for some failures; orEmpty then leaves the text as "".
                val text = (if (ok) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (!ok) {
                    // The error body may not be JSON. For example, a 500 reply with an HTML page
                    // makes JSONObject throw, error becomes "", and the message becomes "Ошибка
                    // сервера (500)".
                    val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                    throw Exception(error.ifBlank { "Ошибка сервера ($code)" })
                }
                // If Set-Cookie appears more than once, getHeaderField returns only the last
                // value.
                Pair(text, connection.getHeaderField("Set-Cookie"))
            } finally {
                // Runs on success and on the thrown error alike.
                connection.disconnect()
            }
        }

    /** The server's own message, or the fallback when the network failed or said nothing. */
    fun friendlyError(e: Exception, fallback: String): String =
        e.message?.takeUnless { e is IOException || it.isBlank() } ?: fallback

    /**
     * Groups thousands with the Russian separator, so 1234567 prints as three groups.
     */
    fun formatNumber(value: Long): String = String.format(Locale("ru", "RU"), "%,d", value)

    /**
     * For example, "sport" gives "Спортивная"; an unknown code is returned unchanged.
     */
    fun categoryLabel(value: String): String = categories.firstOrNull { it.second == value }?.first ?: value

    /**
     * The index is zero-based: the first three places get their own colours and every later place
     * shares one.
     */
    fun rankColor(index: Int): Int = when (index) {
        0 -> Color.rgb(201, 150, 20)
        1 -> Color.rgb(128, 138, 150)
        2 -> Color.rgb(176, 104, 60)
        else -> Color.rgb(96, 119, 133)
    }

    fun enforceCircularAvatar(view: View) {
        // Setting clipToOutline makes the image draw only inside the outline that
        // CircularAvatarOutlineProvider supplies.
        view.outlineProvider = CircularAvatarOutlineProvider()
        view.clipToOutline = true
    }

    /**
     * data is expected to be a data URL. An empty string, a string not starting with
     * "data:image/", bad Base64, or bytes BitmapFactory cannot decode all end in the placeholder.
     */
    private fun showAvatar(view: ImageView, data: String) {
        enforceCircularAvatar(view)
        // substringAfter returns the whole string when "base64," is absent; Base64.decode throws
        // on invalid input, and runCatching turns that into null.
        val bytes = runCatching { Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT) }.getOrNull()
        val bitmap = bytes?.takeIf { data.startsWith("data:image/") }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap != null) view.setImageBitmap(bitmap) else view.setImageResource(R.drawable.avatar_placeholder)
    }

    /**
     * A null array yields the range 0 until 0, so the `!!` is never reached; entries that are not
     * objects are dropped. The list is mutable so callers can sort it in place.
     */
    private fun JSONArray?.objects(): MutableList<JSONObject> =
        (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }.toMutableList()

    suspend fun loadParticipantHome() {
        val data = JSONObject(get("/api/profile", sessionCookie))
        val user = data.getJSONObject("user")
        val team = data.optJSONObject("team")
        // A day without "points" counts as 0; with no "days" array the total is 0.
        val points = data.optJSONArray("days").objects().sumOf { it.optLong("points") }
        findViewById<TextView>(R.id.participantName).text = user.optString("full_name")
        findViewById<TextView>(R.id.participantCompany).text = user.optString("company")
        findViewById<TextView>(R.id.participantTeamCard).text =
            "${team?.optString("name") ?: "Команда не выбрана"}\nБаллы: ${formatNumber(points)}"
        showAvatar(findViewById(R.id.participantAvatar), user.optString("avatar_data"))
    }

    /**
     * Shows the screen before loading, so a failure reported by launchShowing lands in
     * profileStatus on a visible screen.
     */
    suspend fun openParticipantProfile() {
        show(R.id.profileView)
        loadProfileScreen()
    }

    /**
     * Fetches /api/profile again rather than reusing the home data, so the screen reflects the
     * server's current state.
     */
    suspend fun loadProfileScreen() {
        val data = JSONObject(get("/api/profile", sessionCookie))
        val user = data.getJSONObject("user")
        val team = data.optJSONObject("team")
        findViewById<TextView>(R.id.profileName).text = user.optString("full_name")
        findViewById<TextView>(R.id.profileEmail).text = user.optString("email")
        showAvatar(findViewById(R.id.profileAvatarImage), user.optString("avatar_data"))
        findViewById<TextView>(R.id.profileTeam).text = if (team == null) "Без команды"
        else "${team.optString("name")} · ${categoryLabel(team.optString("category"))}"
        // Creating a team is offered only while the participant has none.
        findViewById<View>(R.id.profileCreateTeamButton).visibility = if (team == null) View.VISIBLE else View.GONE

        val membersView = findViewById<LinearLayout>(R.id.profileMembersContainer)
        // The container is cleared so a reload does not append a second copy of the members.
        membersView.removeAllViews()
        // With no team the array is null and the list is empty, so no member lines appear.
        val members = team?.optJSONArray("members").objects()
        members.sortWith(ThenByComparator(CaptainFirstComparator()))
        members.forEach { member ->
            val captain = if (member.optString("role") == "captain") "👑 " else ""
            membersView.addView(line("$captain${member.optString("full_name")} · ${formatNumber(member.optLong("points"))} баллов"))
        }

        val results = findViewById<LinearLayout>(R.id.profileResults)
        // Cleared for the same reason as the members list.
        results.removeAllViews()
        val days = data.optJSONArray("days").objects()
        days.sortWith(ThenByDescendingComparator(ActivityDateComparator()))
        days.forEach { day ->
            results.addView(line("${day.optString("activity_date")}: ${formatNumber(day.optLong("steps"))} шагов · ${formatNumber(day.optLong("points"))} баллов"))
        }
        if (days.isEmpty()) results.addView(line("Пока нет результатов"))
    }

    /**
     * textSize is in sp, while setPadding takes raw pixels.
     */
    private fun line(value: String) = TextView(this).apply {
        text = value
        textSize = 13f
        setTextColor(Color.rgb(41, 71, 93))
        setPadding(0, 6, 0, 6)
    }

    /**
     * teamId is passed to loadTeamScreen as given: the own team card and profile pass null, and a
     * public profile passes the viewed team's id.
     */
    private fun openTeamScreen(teamId: Int?) {
        show(R.id.participantTeamView)
        lifecycleScope.launch { loadTeamScreen(teamId) }
    }

    fun openPublicProfile(id: Int) {
        show(R.id.participantPublicProfileView)
        val teamView = findViewById<TextView>(R.id.publicProfileTeam)
        val stats = findViewById<TextView>(R.id.publicProfileStats)
        lifecycleScope.launch {
            try {
                // The user id goes into the query string unencoded; it is an Int, so no escaping
                // is needed.
                val data = JSONObject(get("/api/users/view?userId=$id", sessionCookie))
                val user = data.getJSONObject("user")
                val team = data.optJSONObject("team")
                findViewById<TextView>(R.id.publicProfileName).text = user.optString("full_name")
                stats.text = "Баллы: ${formatNumber(user.optLong("points"))} · " +
                    "${String.format(Locale("ru", "RU"), "%.2f", user.optDouble("distance_km", 0.0))} км"
                showAvatar(findViewById(R.id.publicProfileAvatar), user.optString("avatar_data"))
                teamView.text = team?.optString("name") ?: "Без команды"
                // A null listener when there is no team clears any listener left over from a
                // previously viewed profile.
                teamView.setOnClickListener(team?.let { View.OnClickListener { openTeamScreen(team.optInt("id")) } })
            } catch (e: Exception) {
                stats.text = friendlyError(e, "Не удалось загрузить профиль")
            }
        }
    }

    fun removeTeamMember(id: Int) {
        lifecycleScope.launch {
            try {
                post("/api/teams/members/remove", JSONObject().put("userId", id).toString(), sessionCookie)
                // After a successful removal the team screen reloads with null, as from the own
                // team card.
                loadTeamScreen(null)
            } catch (e: Exception) {
                findViewById<TextView>(R.id.participantTeamCategory).text = friendlyError(e, "Не удалось удалить участника")
            }
        }
    }

    fun logoutParticipant() {
        // Only local state is cleared; the server is not called. The email field keeps its text.
        sessionCookie = null
        findViewById<EditText>(R.id.welcomePasswordInput).text.clear()
        show(R.id.welcomeView)
    }

    private fun input(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        // Without the password flag the field stays plain single-line text.
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    private fun form(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Padding is in raw pixels.
        setPadding(48, 16, 48, 0)
        views.forEach { addView(it) }
    }

    private fun showPasswordDialog() {
        val current = input("Текущий пароль", true)
        val next = input("Новый пароль", true)
        val repeat = input("Повторите новый пароль", true)
        val output = TextView(this).apply { setTextColor(Color.rgb(176, 75, 75)) }
        // The positive button gets no builder listener; the show listener later puts its own click
        // listener on it, so a click does not dismiss the dialog and failed checks can keep it
        // open.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Смена пароля")
            .setView(form(current, next, repeat, output))
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отмена", null)
            .create()
        // create() builds the buttons, so the positive one can be handed to the show listener.
        dialog.create()
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        dialog.setOnShowListener(PasswordDialogShowListener(dialog, button, this, current, next, repeat, output))
        dialog.show()
    }

    private fun showDeleteAccountDialog() {
        val password = input("Пароль", true)
        // After show() the buttons exist, so the positive button's listener can be replaced right
        // away, which stops the dialog closing on tap.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Удалить аккаунт?")
            .setMessage("Аккаунт и все результаты будут удалены без возможности восстановления.")
            .setView(form(password))
            .setPositiveButton("Удалить", null)
            .setNegativeButton("Отмена", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Both buttons are disabled and cancelling is switched off, so the dialog cannot be
            // closed while deleteAccount runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
            dialog.setCancelable(false)
            lifecycleScope.launch { deleteAccount(password, dialog) }
        }
    }

    private fun showCreateTeamDialog() {
        val name = input("Название команды")
        val category = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, categories.map { it.first })
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Новая команда")
            .setView(form(name, category))
            .setPositiveButton("Создать", null)
            .setNegativeButton("Отмена", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Disabled to block a second create while the request runs.
            it.isEnabled = false
            lifecycleScope.launch { createTeam(name.text.toString().trim(), categories, category, dialog, name) }
        }
    }

    fun showInviteMembersDialog(teamId: Int) {
        val query = input("Имя участника")
        val searchButton = Button(this).apply { text = "Найти"; isAllCaps = false }
        val status = TextView(this).apply { text = "Введите минимум 2 символа" }
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Пригласить в команду")
            .setView(form(query, searchButton, status, ScrollView(this).apply { addView(results) }))
            .setPositiveButton("Готово", null)
            .create()
        // The search watcher and the click listener share this one counter, so a newer search from
        // either one invalidates the results of older ones.
        val searchGeneration = Ref.IntRef()
        val handler = Handler(Looper.getMainLooper())
        // Typed searches go through a button click, so typing and tapping share one path.
        val runSearch = Runnable { searchButton.performClick() }
        query.addTextChangedListener(InviteSearchWatcher(searchGeneration, handler, runSearch, results, status))
        searchButton.setOnClickListener(InviteSearchClickListener(query, status, searchGeneration, results, this, dialog, searchButton, teamId))
        // Removes a pending delayed search so it cannot fire after the dialog closes.
        dialog.setOnDismissListener { handler.removeCallbacks(runSearch) }
        dialog.show()
    }

    private fun showAvatarDialog(uri: Uri) {
        val preview = ImageView(this).apply { adjustViewBounds = true }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Новое фото профиля")
            .setView(form(preview))
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отмена", null)
            .show()
        // The preview loads in the background and Save is already enabled; a failed preview is
        // reported in profileStatus while the dialog stays open.
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        lifecycleScope.launch {
            if (renderAvatarDataUrl(uri, preview) == null) {
                findViewById<TextView>(R.id.profileStatus).text = "Не удалось открыть изображение"
            }
        }
        save.setOnClickListener {
            save.isEnabled = false
            lifecycleScope.launch { AvatarUpload(this@MainActivity, uri, preview, dialog).upload() }
        }
    }

    /** Decodes the picked image, scales it down, shows it in preview and returns it as a JPEG data URL. */
    suspend fun renderAvatarDataUrl(uri: Uri, preview: ImageView): String? {
        val bitmap = withContext(Dispatchers.IO) {
            try {
                // openInputStream can return null and decodeStream returns null for non-images;
                // either way the function returns null.
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
        } ?: return null
        val scale = minOf(1f, 512f / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(
            bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true
        )
        preview.setImageBitmap(scaled)
        val jpeg = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
    }

    private suspend fun chooseStepSource() {
        // Without the permission, the request launcher runs and this call ends; the launcher's
        // callback calls this function again once the permission is granted.
        if (stepsPermission !in healthConnect.permissionController.getGrantedPermissions()) {
            requestStepsPermission.launch(setOf(stepsPermission))
            return
        }
        // The empty string stands for all sources and is always choice 0.
        val choices = listOf("") + chooseStepSourceOrigins(this)
        val labels = choices.map { if (it.isEmpty()) "Автоматически (все источники)" else appLabel(it) }
        val start = LocalDate.now(moscow).atStartOfDay(moscow).toInstant()
        val names = chooseStepSourceNames(choices, this, start, Instant.now(), labels)
        val dialogs = StepSourceDialogs(this)
        // With nothing saved the default "" selects index 0; a saved origin that is no longer
        // offered gives -1, which choose receives as is.
        val selected = choices.indexOf(prefs.getString("stepSource", ""))
        // Picking the current entry does nothing; a different entry is saved and synced only after
        // confirmation.
        dialogs.choose(names, selected, onChoose = { index ->
            if (index != selected) dialogs.confirm(names[index]) {
                prefs.edit().putString("stepSource", choices[index]).apply()
                lifecycleScope.launch { syncSteps(choices[index]) }
            }
        }, onHelp = {
            AlertDialog.Builder(this)
                .setMessage("Подключите приложение часов (Garmin Connect, COROS и другие) к Health Connect, затем выберите его здесь как источник шагов.")
                .setPositiveButton("Понятно", null)
                .show()
        }, onSettings = {
            startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
        })
    }

    /**
     * Falls back to the raw package name when the package cannot be found.
     */
    private fun appLabel(packageName: String): String = try {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }

    /** Sends the last 7 Moscow days of the chosen source; days with no records are left out. */
    private suspend fun syncSteps(origin: String) {
        val status = findViewById<TextView>(R.id.participantStatus)
        try {
            val days = JSONArray()
            val today = LocalDate.now(moscow)
            // Offsets run from 6 down to 0, so days are sent oldest first and today is last.
            for (offset in 6 downTo 0) {
                val day = today.minusDays(offset.toLong())
                // Today's range ends at the current instant rather than the coming midnight; at
                // 10:00 it covers midnight to 10:00.
                val end = minOf(Instant.now(), day.plusDays(1).atStartOfDay(moscow).toInstant())
                val result = healthConnect.aggregate(AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(day.atStartOfDay(moscow).toInstant(), end),
                    dataOriginFilter = if (origin.isBlank()) emptySet() else setOf(DataOrigin(origin)),
                ))
                val steps = result[StepsRecord.COUNT_TOTAL] ?: continue
                days.put(JSONObject().put("date", day.toString()).put("steps", steps))
            }
            // The post is sent even when no day had records, and the status then reports 0 days.
            post("/api/steps/sync", JSONObject().put("days", days).toString(), sessionCookie)
            status.text = "Синхронизировано дней: ${days.length()}"
        } catch (e: Exception) {
            status.text = friendlyError(e, "Не удалось синхронизировать шаги")
        }
    }
}

/** The password dialog's show listener: checks the fields before changePassword runs. */
internal fun onPasswordDialogShow(
    dialog: AlertDialog,
    button: Button,
    activity: MainActivity,
    currentPassword: EditText,
    newPassword: EditText,
    repeatPassword: EditText,
    output: TextView,
    dialogInterface: DialogInterface,
) {
    // The listener is installed only when the dialog shows. An empty current or new password is
    // reported first; otherwise any mismatch with the repeat field is reported, so an empty repeat
    // after a filled new password counts as a mismatch.
    button.setOnClickListener {
        output.text = when {
            currentPassword.text.isEmpty() || newPassword.text.isEmpty() -> "Заполните все поля"
            newPassword.text.toString() != repeatPassword.text.toString() -> "Новые пароли не совпадают"
            else -> ""
        }
        // The message text acts as the gate: only an empty message lets the request start.
        if (output.text.isEmpty()) {
            button.isEnabled = false
            activity.lifecycleScope.launch { activity.changePassword(currentPassword, newPassword, dialog) }
        }
    }
}

/** Pads the root by the system bars and each screen's bottom by the keyboard. */
internal fun onWindowInsets(
    target: View,
    initialLeft: Int,
    initialTop: Int,
    initialRight: Int,
    initialBottom: Int,
    initialEnd: Int,
    screens: List<View>,
    activity: MainActivity,
    screenBottoms: Map<View, Int>,
    view: View,
    insets: WindowInsetsCompat,
): WindowInsetsCompat {
    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
    target.setPadding(initialLeft + bars.left, initialTop + bars.top, initialRight + bars.right, initialBottom + bars.bottom)
    // Left, top and right padding are kept. The keyboard inset includes the navigation bar, which
    // the root already pads, so that part is subtracted: a keyboard of 900 with bars of 48 adds
    // 852. With the keyboard hidden the difference is negative and becomes 0.
    screens.forEach { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, (screenBottoms[it] ?: 0) + maxOf(0, keyboard.bottom - bars.bottom)) }
    // Consuming the insets means child views receive none and do not pad again.
    return WindowInsetsCompat.CONSUMED
}

/** The invite dialog's search button: starts a search of free participants for the team. */
internal fun onInviteSearchClick(
    query: EditText,
    status: TextView,
    searchGeneration: Ref.IntRef,
    results: LinearLayout,
    activity: MainActivity,
    dialog: AlertDialog,
    searchButton: Button,
    teamId: Int,
    view: View,
) {
    val text = query.text.toString().trim()
    // A new generation drops whatever an earlier search still brings.
    searchGeneration.element += 1
    results.removeAllViews()
    if (text.length < 2) {
        status.text = "Введите минимум 2 символа"
        return
    }
    status.text = "Ищем…"
    searchButton.isEnabled = false
    // The search gets the current counter value and the shared reference, so it can tell later
    // whether a newer search has started.
    val search = InviteMembersSearch(text, activity, searchGeneration.element, searchGeneration, dialog, status, results, searchButton, teamId)
    activity.lifecycleScope.launch { search.search() }
}

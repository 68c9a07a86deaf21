/*
 * Fills the participant team screen from a server JSON response: the caller's own team from
 * /api/profile when viewedTeamId is null, otherwise the team given by viewedTeamId from
 * /api/teams/view. The response is parsed once and the rows container is cleared. Then either one
 * placeholder message or one ranked row per member is added. Captain-only controls (invite, delete
 * team and per-member remove) are shown or hidden from the team's role field. Row taps and remove
 * buttons pass a member id to openPublicProfile and removeTeamMember, and any exception is caught
 * and its message shown in the category text view.
 */
package ru.galbetia.edinymshagom

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale

/**
 * Converts dp to pixels by adding 0.5 before toInt truncates, so at density 2.625, 68 dp gives
 * 178.5 + 0.5, which is 179 px. Negative inputs are truncated toward zero: -2 dp at that density
 * gives -4.75, so -4 px.
 */
internal fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()

internal suspend fun MainActivity.loadTeamScreen(viewedTeamId: Int?) {
            try {
                // The body is parsed before any view is touched, so a request or parse failure
                // jumps to the catch with the previous rows still on screen.
                val data = JSONObject(if (viewedTeamId == null) {
                    get("/api/profile", sessionCookie)
                } else {
                    get("/api/teams/view?teamId=$viewedTeamId", sessionCookie)
                })
                // An empty object stands in when user is missing, so the later optLong falls back
                // to -1.
                val user = data.optJSONObject("user") ?: JSONObject()
                val team = data.optJSONObject("team")
                val title = findViewById<TextView>(R.id.participantTeamTitle)
                val category = findViewById<TextView>(R.id.participantTeamCategory)
                val rows = findViewById<LinearLayout>(R.id.participantTeamRows)
                val invite = findViewById<Button>(R.id.participantTeamInviteButton)
                val deleteTeam = findViewById<Button>(R.id.participantTeamDeleteButton)
                // Clearing first keeps repeated calls from stacking new rows on top of the
                // previous load.
                rows.removeAllViews()

                // With no team, both captain buttons are hidden and one explanatory line replaces
                // the list, and the return skips all member handling.
                if (team == null) {
                    invite.visibility = View.GONE
                    deleteTeam.visibility = View.GONE
                    title.text = "Команда не выбрана"
                    category.text = "В профиле пока нет команды"
                    val free = TextView(this).apply {
                        text = "Приглашение или создание команды будет доступно в профиле."
                        setTextColor(Color.rgb(96, 119, 133))
                        textSize = 12f
                        setPadding(12, 14, 12, 14)
                    }
                    rows.addView(free)
                    return
                }

                title.text = team.optString("name", "Команда")
                category.text = categoryLabel(team.optString("category"))
                // For a viewed team the id is -1. A member with no id reads as -2 at the
                // comparison, so a missing id never counts as self.
                val currentUserId = if (viewedTeamId == null) user.optLong("id", -1L) else -1L
                val members = mutableListOf<JSONObject>()
                // Для своей команды участники лежат в team, для выбранной команды —
                // в ответе /api/teams/view.
                val array = if (viewedTeamId == null) {
                    team.optJSONArray("members")
                } else {
                    data.optJSONArray("members")
                }
                // Entries that are not JSON objects are skipped, so members.size can be smaller
                // than the array length.
                if (array != null) {
                    for (i in 0 until array.length()) {
                        array.optJSONObject(i)?.let { members.add(it) }
                    }
                }

                // Captain controls depend on the team object's role field, not on any member's
                // role.
                val isCaptain = team.optString("role") == "captain"
                // The team id, or 0 when absent, is kept on the invite button's tag.
                invite.tag = team.optInt("id", 0)
                invite.text = "Пригласить в команду · ${members.size}/10"
                // The invite button shows only below ten members: with 9 it is visible and reads
                // 9/10, and with 10 it is hidden.
                invite.visibility = if (isCaptain && members.size < 10) View.VISIBLE else View.GONE
                deleteTeam.visibility = if (isCaptain) View.VISIBLE else View.GONE
                // Ranking is points descending, then distance descending, then name ascending. Two
                // members on 50 points with 3.0 and 5.0 km put the 5.0 km member first.
                members.sortWith(
                    compareByDescending<JSONObject> { it.optLong("points", 0) }
                        .thenByDescending { it.optDouble("distance_km", 0.0) }
                        .thenBy { it.optString("full_name") }
                )

                // This is only reached when a team exists, so the captain buttons have already
                // been set above.
                if (members.isEmpty()) {
                    val empty = TextView(this).apply {
                        text = "Участники пока не добавлены"
                        setTextColor(Color.rgb(96, 119, 133))
                        textSize = 12f
                        setPadding(12, 14, 12, 14)
                    }
                    rows.addView(empty)
                    return
                }

                val density = resources.displayMetrics.density
                val heightPx = dp(density, 68)
                // This local one-argument dp captures density, and the row-building calls below
                // use it. heightPx was computed with the top-level two-argument version.
                fun dp(value: Int) = (value * density + 0.5f).toInt()

                members.forEachIndexed { index, member ->
                    val isSelf = member.optLong("id", -2) == currentUserId
                    val isMemberCaptain = member.optString("role") == "captain"
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(10), dp(8), dp(10), dp(8))
                        background = getDrawable(R.drawable.welcome_input)
                        // The whole row is clickable, and a member without an id passes 0 to
                        // openPublicProfile.
                        setOnClickListener {
                            openPublicProfile(member.optInt("id"))
                        }
                    }

                    // The 46×50 dp frame is larger than the 36 dp avatar, so the rank badge fits
                    // in the top-left corner while the avatar sits bottom-centre.
                    val avatarFrame = FrameLayout(this).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(46), dp(50)).apply {
                            leftMargin = dp(2)
                            rightMargin = dp(7)
                        }
                    }
                    val avatar = ImageView(this).apply {
                        layoutParams = FrameLayout.LayoutParams(dp(36), dp(36)).apply {
                            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        }
                        background = getDrawable(R.drawable.avatar_circle)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageResource(R.drawable.avatar_placeholder)
                    }
                    val avatarData = member.optString("avatar_data", "")
                    // Only strings starting with data:image/ are decoded. substringAfter returns
                    // the whole string when there is no base64, marker, decode errors are
                    // swallowed, and a null bitmap leaves the placeholder image.
                    if (avatarData.startsWith("data:image/")) {
                        try {
                            val b64 = avatarData.substringAfter("base64,")
                            val bytes = Base64.decode(b64, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { avatar.setImageBitmap(it) }
                        } catch (_: Exception) {}
                    }
                    // This is called after any bitmap is set, so both the placeholder and a
                    // decoded avatar pass through enforceCircularAvatar.
                    enforceCircularAvatar(avatar)
                    avatarFrame.addView(avatar)
                    // Ранг — маленькая отметка в углу аватара.
                    avatarFrame.addView(TextView(this).apply {
                        // The rank is the position after sorting, zero-padded: index 0 shows 01
                        // and index 9 shows 10. Formatting uses the default locale.
                        text = String.format("%02d", index + 1)
                        gravity = Gravity.CENTER
                        setTextColor(rankColor(index))
                        textSize = 8f
                        setTypeface(null, android.graphics.Typeface.BOLD)
                        layoutParams = FrameLayout.LayoutParams(dp(20), dp(14)).apply {
                            gravity = Gravity.TOP or Gravity.START
                            // The negative margins push the badge slightly past the frame's
                            // top-left corner.
                            leftMargin = dp(-2)
                            topMargin = dp(-2)
                        }
                    })
                    row.addView(avatarFrame)

                    val info = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        // Zero width with weight 1 lets the name column take whatever space the
                        // avatar, the points and the optional button leave.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            leftMargin = dp(8)
                        }
                    }
                    info.addView(TextView(this).apply {
                        text = (if (isMemberCaptain) "👑 " else "") + member.optString("full_name", "Участник")
                        setTextColor(Color.rgb(41, 71, 93))
                        textSize = 13f
                        // Bold marks the caller's own row.
                        if (isSelf) setTypeface(null, android.graphics.Typeface.BOLD)
                    })
                    info.addView(TextView(this).apply {
                        // The Russian locale gives a comma separator, so 12.5 km shows as 12,50.
                        text = "Всего: ${String.format(Locale("ru", "RU"), "%.2f", member.optDouble("distance_km", 0.0))} км"
                        setTextColor(Color.rgb(96, 119, 133))
                        textSize = 9f
                    })
                    row.addView(info)

                    // Баллы берём из поля points участника.
                    val points = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        // A fixed 72 dp width keeps the points column aligned across rows.
                        layoutParams = LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.MATCH_PARENT)
                    }
                    points.addView(TextView(this).apply {
                        text = "Баллы"
                        setTextColor(Color.rgb(128, 143, 156))
                        textSize = 8f
                        gravity = Gravity.CENTER
                    })
                    points.addView(TextView(this).apply {
                        text = formatNumber(member.optLong("points", 0))
                        setTextColor(Color.rgb(19, 145, 153))
                        textSize = 13f
                        setTypeface(null, android.graphics.Typeface.BOLD)
                        gravity = Gravity.CENTER
                    })
                    row.addView(points)

                    // When the team role is captain, the remove button appears on every row not
                    // marked as self.
                    if (isCaptain && !isSelf) {
                        row.addView(Button(this).apply {
                            text = "Удалить"
                            isAllCaps = false
                            textSize = 9f
                            minimumHeight = 0
                            setTextColor(Color.rgb(196, 72, 72))
                            setBackgroundResource(R.drawable.welcome_text_button)
                            setOnClickListener {
                                // A member without an id passes 0 to removeTeamMember.
                                removeTeamMember(member.optInt("id"))
                            }
                        }, LinearLayout.LayoutParams(dp(64), dp(34)).apply { leftMargin = dp(5) })
                    }

                    // Every row has the same fixed 68 dp height.
                    rows.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx).apply { bottomMargin = dp(6) })
                }
            } catch (e: Exception) {
                // Failures show only in the category line, and the fallback text appears when the
                // exception has no message. If the failure comes after the clear, the rows stay
                // empty.
                findViewById<TextView>(R.id.participantTeamCategory).text = e.message ?: "Не удалось загрузить команду"
            }
        }

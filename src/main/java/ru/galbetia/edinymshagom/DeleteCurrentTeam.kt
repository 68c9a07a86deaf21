package ru.galbetia.edinymshagom

import android.widget.TextView

// Deletes the current team and reopens the participant profile; on failure
// the error is shown in the team category field.
internal suspend fun deleteCurrentTeam(activity: MainActivity) {
    try {
        activity.post("/api/teams/delete", "{}", activity.sessionCookie)
        activity.openParticipantProfile()
    } catch (error: Exception) {
        // This also catches failures from reopening the profile after the delete succeeded.
        activity.findViewById<TextView>(R.id.participantTeamCategory).text =
            error.message ?: "Не удалось удалить команду"
    }
}

/*
 * Turns a kind string into a chip style and inflates the matching chip layout with its title set.
 * The result of styleForKind can be passed straight to inflateChip; the closable and route-key
 * styles never come from styleForKind and must be chosen directly.
 */
package app.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.quabero.androidclient.R

object ChipViewFactory {


    enum class ChipStyle {
        CS_USER,
        CS_TEAM,
        CS_WEBHOOK,
        CS_ROUTEKEY,
        CS_ROTATION_GROUP,
        CS_EMAIL,
        CS_POLICY,
        CS_UNKNOWN,
        CS_CLOSABLE_USER,
        CS_CLOSABLE_ROUTE_KEY,
        CS_TEAM_PAGE,
    }

    /**
     * A null kind gives CS_UNKNOWN; every check except the rotation group one ignores case, and
     * the first match in order wins.
     */
    fun styleForKind(kind: String?): ChipStyle {
        val kind = kind ?: return ChipStyle.CS_UNKNOWN
        return when {
            kind.equals("user", true) -> ChipStyle.CS_USER
            kind.equals("team_routing", true) -> ChipStyle.CS_TEAM
            kind.equals("webhook", true) -> ChipStyle.CS_WEBHOOK
            // This check is a substring test and is case-sensitive: "team_rotation_group" gives
            // CS_ROTATION_GROUP, while "ROTATION_GROUP" falls through to CS_UNKNOWN.
            kind.contains("rotation_group") -> ChipStyle.CS_ROTATION_GROUP
            kind.equals("email", true) -> ChipStyle.CS_EMAIL
            kind.equals("policy_routing", true) -> ChipStyle.CS_POLICY
            kind.equals("team_page", true) -> ChipStyle.CS_TEAM_PAGE
            else -> ChipStyle.CS_UNKNOWN
        }
    }

    fun inflateChip(context: Context, title: String?, style: ChipStyle): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Each chip is inflated with no parent, so the view stays detached until the caller adds
        // it; CS_UNKNOWN lands in the else branch and gets the user chip layout.
        val chipView = when (style) {
            ChipStyle.CS_USER -> inflater.inflate(R.layout.item_policy_step_entry_user_chip, null)
            ChipStyle.CS_TEAM -> inflater.inflate(R.layout.item_policy_step_entry_team_chip, null)
            ChipStyle.CS_WEBHOOK -> inflater.inflate(R.layout.item_policy_step_entry_webhook_chip, null)
            ChipStyle.CS_ROUTEKEY -> inflater.inflate(R.layout.item_policy_step_entry_routekey_chip, null)
            ChipStyle.CS_ROTATION_GROUP -> inflater.inflate(R.layout.item_policy_step_entry_rotation_chip, null)
            ChipStyle.CS_EMAIL -> inflater.inflate(R.layout.item_policy_step_entry_email_chip, null)
            ChipStyle.CS_POLICY -> inflater.inflate(R.layout.item_policy_step_entry_policy_chip, null)
            ChipStyle.CS_CLOSABLE_USER -> inflater.inflate(R.layout.item_person_chip, null)
            ChipStyle.CS_CLOSABLE_ROUTE_KEY -> inflater.inflate(R.layout.item_route_key_chip, null)
            ChipStyle.CS_TEAM_PAGE -> inflater.inflate(R.layout.item_policy_step_entry_policy_chip, null) // team pages reuse the policy chip layout
            else -> inflater.inflate(R.layout.item_policy_step_entry_user_chip, null)
        }

        // Every chip layout used here needs a TextView with id token_text; a null title shows as
        // "Unknown".
        val chipText = chipView.findViewById<TextView>(R.id.token_text)
        val unknownName = "Unknown"
        chipText.setText(title ?: unknownName)

        return chipView
    }


}

/*
 * Formats a team policy as "team : policy" when both names are non-empty. Otherwise the names are
 * joined directly, so "Ops" and "" give "Ops".
 */
package app.common

import android.text.TextUtils
import com.quabero.androidclient.networking.rest.TeamPolicyPaged

internal object TeamPolicyLabel : (TeamPolicyPaged) -> CharSequence {

    override fun invoke(policy: TeamPolicyPaged): CharSequence =
        if (!TextUtils.isEmpty(policy.TEAM.NAME) && !TextUtils.isEmpty(policy.POLICY.NAME)) {
            policy.TEAM.NAME + " : " + policy.POLICY.NAME
        } else {
            policy.TEAM.NAME + policy.POLICY.NAME
        }
}

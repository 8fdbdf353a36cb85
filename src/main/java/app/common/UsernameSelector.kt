/*
 * Selects the username of a paged user entry as a CharSequence.
 */
package app.common

import com.quabero.androidclient.networking.rest.UserPaging

internal object UsernameSelector : (UserPaging) -> CharSequence {

    override fun invoke(user: UserPaging): CharSequence = user.username
}

/*
 * Gson-mapped override window with start, end, timezone and user, plus checks on how many of its
 * assignments carry a user.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class Overlay {

    @c_2("assignments")
    @a_2
    var assignments: Array<Assignment>? = null
    @c_2("end")
    @a_2
    var end: Long? = null
    @c_2("id")
    @a_2
    var id: Int? = null
    @c_2("publicId")
    @a_2
    var publicId: String? = null
    @c_2("sortId")
    @a_2
    var sortId: Long? = null
    @c_2("start")
    @a_2
    var start: Long? = null
    @c_2("timezone")
    @a_2
    var timezone: String? = null
    @c_2("user")
    @a_2
    var user: User? = null

    /**
     * Returns false when assignments is null and true for an empty array; otherwise true only if
     * every element has a user, so [with user, without user] gives false.
     */
    fun areAssignmentsFilled(): Boolean {
        assignments?.let { assignmentList ->
            for (assignment in assignmentList) {
                // The safe call covers null elements, which Gson produces from JSON nulls even
                // though the element type is non-null.
                if (assignment?.user == null) {
                    return false
                }
            }
            return true
        }

        return false
    }

    /**
     * Unlike areAssignmentsFilled, an empty array gives false; [with user, without user] gives
     * true, because one user is enough.
     */
    fun areAssignmentsPartiallyFilled(): Boolean {
        assignments?.let { assignmentList ->
            val filledAssignmentList = ArrayList<Assignment>(assignmentList.count()).apply {
                assignmentList.forEach { assignment ->
                    if (assignment?.user != null) {
                        add(assignment)
                    }
                }
            }

            return filledAssignmentList.isNotEmpty()
        }

        return false
    }
}

package com.pellelix.islamic.models

/**
 * The signed-in competitor as the login and sign-up calls return it; winners come in the same
 * shape.
 */
class LoggedUser {
    var token: String? = null
    var email: String? = null
    var name: String? = null
    var country: String? = null
    var photo: String? = null
}

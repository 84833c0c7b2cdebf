/*
 * Read-only name, phone, mail and bDay, compared field by field in AuthParams.differsFrom.
 */
package auth

class AuthData(
        val  name : String,
        val  phone : String,
        val  mail : String,
        val  bDay : String
)

/*
 * Holds mutable sign-in form values that round-trip through compact JSON, with each field stored
 * under a one-letter key. Both toJson and parse use a Gson that skips final, transient and static
 * fields, so only the declared var properties are written or read. Helper checks report whether
 * the form is blank, whether anything beyond a phone prefix was typed, and whether the values
 * differ from an AuthData snapshot.
 */
package auth

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Modifier

class AuthParams(
        @SerializedName("n")
        var name: String = "",
        @SerializedName("p")
        var phone: String = "",
        @SerializedName("m")
        var mail: String = "",
        @SerializedName("a")
        var policyAccepted: Boolean = true,
        @SerializedName("v")
        var mailValidated: Boolean = false,
        @SerializedName("c")
        var code: String = "",
        @SerializedName("b")
        var bDay: String = ""
) {
    fun mailOrNull(): String? = if (mail.isNotEmpty()) mail else null


    fun isEmpty(): Boolean = name.isEmpty() && phone.isEmpty() && mail.isEmpty()

    /**
     * Returns true when name, mail or bDay is non-empty, or when phone holds something other than
     * the prefix. For example, with prefix "+7", phone "+7" and all else empty gives false, while
     * "+79" gives true. The flags and code are ignored.
     */
    fun hasFilledFieldsExcept(prefix: String): Boolean {
        return name.isNotEmpty()
                || (phone.isNotEmpty() && phone != prefix)
                || mail.isNotEmpty()
                || bDay.isNotEmpty()
    }

    /**
     * A null snapshot always counts as different. Otherwise only name, phone, mail and bDay are
     * compared, so code and the two flags never affect the result.
     */
    infix fun differsFrom(auth: AuthData?): Boolean {
        return if (auth == null) true else !(auth.name == name
                && auth.phone == phone
                && auth.mail == mail
                && auth.bDay == bDay
                )
    }

    fun toJson(): String = createGson().toJson(this)


    companion object {
        // Built on every call. Excluding FINAL also skips any val-backed field, leaving only the
        // var properties.
        private fun createGson(): Gson =
                GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC).create()


        fun parse(toInflate: String): AuthParams {
            // The parsed object is rebuilt through the primary constructor, copying each of the
            // seven properties one by one.
            return createGson().fromJson<AuthParams>(toInflate, AuthParamsTypeToken().type).run {
                AuthParams(
                        name = name,
                        phone = phone,
                        mail = mail,
                        policyAccepted = policyAccepted,
                        mailValidated = mailValidated,
                        code = code,
                        bDay = bDay
                )
            }
        }

        // Subclassing TypeToken captures AuthParams as the target type handed to fromJson.
        private class AuthParamsTypeToken : TypeToken<AuthParams>()
    }

    override fun toString(): String {
        return "AuthParams(name='$name', phone='$phone', mail='$mail', policyAccepted=$policyAccepted," +
                " mailValidated=$mailValidated, code='$code', bDay='$bDay')"
    }
}

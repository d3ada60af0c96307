/*
 * Checks customer phone numbers and e-mails: each normalize function cleans its input and, through
 * require, throws IllegalArgumentException when the result fails its regex, which the matching
 * isValid function turns into false.
 */
package com.lanvotro.lite.data

private val E164_REGEX = Regex("^\\+[1-9][0-9]{7,14}$")
private val CUSTOMER_EMAIL_REGEX = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,63}$")

fun filterE164PhoneInput(value: String): String =
    buildString {
        value.forEachIndexed { index, char ->
            when {
                char.isDigit() -> append(char)
                // A plus survives only as the first kept character and only from index 0 or 1, so
                // " +243" keeps it but "2+43" drops it.
                char == '+' && isEmpty() && index <= 1 -> append(char)
            }
        }
    }.take(16)

fun normalizeE164Phone(value: String): String {
    val phone = value.trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "")
    require(E164_REGEX.matches(phone)) { "Téléphone invalide. Format international requis, ex. +243812345678" }
    return phone
}

fun isValidE164Phone(value: String): Boolean =
    runCatching { normalizeE164Phone(value) }.isSuccess

fun normalizeCustomerEmail(value: String): String {
    val email = value.trim().lowercase()
    require(CUSTOMER_EMAIL_REGEX.matches(email)) { "Adresse e-mail invalide" }
    return email
}

fun isValidCustomerEmail(value: String): Boolean =
    runCatching { normalizeCustomerEmail(value) }.isSuccess

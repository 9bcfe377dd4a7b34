/*
 * Names how a login was started; only the deep-link kind exists here.
 */
package com.jalberix.wiatag.ui.deeplink

enum class LoginType {
    DEEPLINK
}

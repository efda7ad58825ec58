package io.ionic.authconnect.android

/**
 * NativeOptions
 * This class contains native options that can be used
 * for the AuthConnect object setup
 */
data class NativeOptions(
        var isIncognito: Boolean = false,
        var isAnimated: Boolean = true,
        var showDefaultShareMenuItem: Boolean = false,
        var toolbarColor: String? = null,
        var secondaryToolbarColor: String? = null,
        var navigationBarColor: String? = null,
        var navigationBarDividerColor: String? = null,
        internal val transition: String = "slide"
)

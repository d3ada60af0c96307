package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, stateless composable lambdas used by WoloApp.kt, each created once under a fixed key.
internal object `ComposableSingletons$WoloAppKt` {
    /**
     * Each entry is built once and reused on every recomposition, so its key must stay unique
     * within this object. Two entries sharing a key would be treated as the same group. tracked =
     * false is possible because the block captures nothing and reads no mutable state.
     */
    internal val `lambda$-668156072`: @Composable () -> Unit = composableLambdaInstance(
        /* key = */-668156072,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Stock minimum atteint"""
            )
        }
    ) as @Composable () -> Unit
    /**
     * The cast only narrows the returned lambda object to the plain function type that callers'
     * slot parameters expect.
     */
    internal val `lambda$440659127`: @Composable () -> Unit = composableLambdaInstance(
        /* key = */440659127,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Commande en cours"""
            )
        }
    ) as @Composable () -> Unit
    /**
     * This message tells the user that items are still selected in the active register and must be
     * finalized, cleared or put on hold before logging out. It is fixed text, so it can be shared.
     */
    internal val `lambda$499879864`: @Composable () -> Unit = composableLambdaInstance(
        /* key = */499879864,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Des articles sont encore sélectionnés dans la caisse active. Finalisez, videz ou mettez la commande en attente avant de vous déconnecter."""
            )
        }
    ) as @Composable () -> Unit
    /**
     * These entries have a RowScope receiver so they fit row-based slots such as a Material 3
     * button's content. The receiver is ignored because the label needs no row layout.
     */
    internal val `lambda$2127476245`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */2127476245,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """CHANGER D’UTILISATEUR"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$-224294096`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-224294096,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """REVENIR À LA CAISSE"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$-1333109295`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-1333109295,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """FERMER"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * The menu glyph takes its style from MaterialTheme at composition time. A theme change is
     * still picked up even though the lambda itself is untracked.
     */
    internal val `lambda$1459694802`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */1459694802,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                text = """☰""",
                style = MaterialTheme.typography.titleLarge
            )
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * maxLines = 1 keeps this mode label from wrapping when the button is narrow.
     */
    internal val `lambda$-520253858`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-520253858,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                text = """RAPIDE""",
                maxLines = 1
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$-26380905`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-26380905,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                text = """DÉTAILLÉ""",
                maxLines = 1
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$160056097`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */160056097,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Réinitialiser"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$-1262675436`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-1262675436,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Ajouter"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$61656675`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */61656675,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Annuler"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$-1048420568`: @Composable () -> Unit = composableLambdaInstance(
        /* key = */-1048420568,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Code article"""
            )
        }
    ) as @Composable () -> Unit
    internal val `lambda$857653497`: @Composable () -> Unit = composableLambdaInstance(
        /* key = */857653497,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Référence"""
            )
        }
    ) as @Composable () -> Unit
    internal val `lambda$-2058119248`: @Composable () -> Unit = composableLambdaInstance(
        /* key = */-2058119248,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Rechercher article…"""
            )
        }
    ) as @Composable () -> Unit
    internal val `lambda$-1923248563`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-1923248563,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Scanner"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$-13568572`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-13568572,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Code"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * This has the same text and styling as the entry at key -520253858, but it is a separate
     * instance with its own key. Merging the two means choosing one key for both call sites.
     */
    internal val `lambda$623677442`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */623677442,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                text = """RAPIDE""",
                maxLines = 1
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$823550084`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */823550084,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                text = """DÉTAILLÉ""",
                maxLines = 1
            )
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * This duplicates the search placeholder at key -2058119248. Editing the wording in one place
     * leaves the other unchanged.
     */
    internal val `lambda$-1071383385`: @Composable () -> Unit = composableLambdaInstance(
        /* key = */-1071383385,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Rechercher article…"""
            )
        }
    ) as @Composable () -> Unit
    internal val `lambda$-1707644357`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-1707644357,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Scanner"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$521578546`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */521578546,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Code"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * The minus sign here is the Unicode minus character, not an ASCII hyphen. Replacing it
     * changes the glyph width next to the "+" button.
     */
    internal val `lambda$1509496062`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */1509496062,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """−"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$-1423003211`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-1423003211,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """+"""
            )
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * The abbreviated label keeps this action button short alongside the "−" and "+" buttons.
     */
    internal val `lambda$-2093561143`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        /* key = */-2093561143,
        /* tracked = */false,
        /* block = */@Composable { _: RowScope ->
            Text(
                """Suppr."""
            )
        }
    ) as @Composable RowScope.() -> Unit
}

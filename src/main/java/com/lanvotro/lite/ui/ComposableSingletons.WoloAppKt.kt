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
     * button's content. The receiver is ignored because the label needs no row layout. They are
     * plain composable lambdas: wrapped in composableLambdaInstance, the invoke of the wrapper
     * casts its block to a three-argument function, and that checked cast failed at run time
     * (a composable block reports two arguments), so every RowScope entry threw when drawn.
     */
    internal val `lambda$2127476245`: @Composable RowScope.() -> Unit = {
        Text(
            """CHANGER D’UTILISATEUR"""
        )
    }
    internal val `lambda$-224294096`: @Composable RowScope.() -> Unit = {
        Text(
            """REVENIR À LA CAISSE"""
        )
    }
    internal val `lambda$-1333109295`: @Composable RowScope.() -> Unit = {
        Text(
            """FERMER"""
        )
    }
    /**
     * The menu glyph takes its style from MaterialTheme at composition time. A theme change is
     * still picked up even though the lambda itself is untracked.
     */
    internal val `lambda$1459694802`: @Composable RowScope.() -> Unit = {
        Text(
            text = """☰""",
            style = MaterialTheme.typography.titleLarge
        )
    }
    /**
     * maxLines = 1 keeps this mode label from wrapping when the button is narrow.
     */
    internal val `lambda$-520253858`: @Composable RowScope.() -> Unit = {
        Text(
            text = """RAPIDE""",
            maxLines = 1
        )
    }
    internal val `lambda$-26380905`: @Composable RowScope.() -> Unit = {
        Text(
            text = """DÉTAILLÉ""",
            maxLines = 1
        )
    }
    internal val `lambda$160056097`: @Composable RowScope.() -> Unit = {
        Text(
            """Réinitialiser"""
        )
    }
    internal val `lambda$-1262675436`: @Composable RowScope.() -> Unit = {
        Text(
            """Ajouter"""
        )
    }
    internal val `lambda$61656675`: @Composable RowScope.() -> Unit = {
        Text(
            """Annuler"""
        )
    }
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
    internal val `lambda$-1923248563`: @Composable RowScope.() -> Unit = {
        Text(
            """Scanner"""
        )
    }
    internal val `lambda$-13568572`: @Composable RowScope.() -> Unit = {
        Text(
            """Code"""
        )
    }
    /**
     * This has the same text and styling as the entry at key -520253858, but it is a separate
     * instance with its own key. Merging the two means choosing one key for both call sites.
     */
    internal val `lambda$623677442`: @Composable RowScope.() -> Unit = {
        Text(
            text = """RAPIDE""",
            maxLines = 1
        )
    }
    internal val `lambda$823550084`: @Composable RowScope.() -> Unit = {
        Text(
            text = """DÉTAILLÉ""",
            maxLines = 1
        )
    }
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
    internal val `lambda$-1707644357`: @Composable RowScope.() -> Unit = {
        Text(
            """Scanner"""
        )
    }
    internal val `lambda$521578546`: @Composable RowScope.() -> Unit = {
        Text(
            """Code"""
        )
    }
    /**
     * The minus sign here is the Unicode minus character, not an ASCII hyphen. Replacing it
     * changes the glyph width next to the "+" button.
     */
    internal val `lambda$1509496062`: @Composable RowScope.() -> Unit = {
        Text(
            """−"""
        )
    }
    internal val `lambda$-1423003211`: @Composable RowScope.() -> Unit = {
        Text(
            """+"""
        )
    }
    /**
     * The abbreviated label keeps this action button short alongside the "−" and "+" buttons.
     */
    internal val `lambda$-2093561143`: @Composable RowScope.() -> Unit = {
        Text(
            """Suppr."""
        )
    }
}

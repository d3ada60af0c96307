package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, stateless composable lambdas used by WoloApp.kt, each created once under a fixed key.
internal object WoloAppLabels {
    /**
     * Each entry is built once and reused on every recomposition, so its key must stay unique
     * within this object. Two entries sharing a key would be treated as the same group. tracked =
     * false is possible because the block captures nothing and reads no mutable state.
     */
    internal val lowStockDialogTitle: @Composable () -> Unit = composableLambdaInstance(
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
    internal val pendingOrderDialogTitle: @Composable () -> Unit = composableLambdaInstance(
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
    internal val pendingOrderDialogText: @Composable () -> Unit = composableLambdaInstance(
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
    internal val switchUserButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """CHANGER D’UTILISATEUR"""
        )
    }
    internal val backToRegisterButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """REVENIR À LA CAISSE"""
        )
    }
    internal val closeDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """FERMER"""
        )
    }
    /**
     * The menu glyph takes its style from MaterialTheme at composition time. A theme change is
     * still picked up even though the lambda itself is untracked.
     */
    internal val drawerMenuButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = """☰""",
            style = MaterialTheme.typography.titleLarge
        )
    }
    /**
     * maxLines = 1 keeps this mode label from wrapping when the button is narrow.
     */
    internal val quickCheckoutButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = """RAPIDE""",
            maxLines = 1
        )
    }
    internal val detailedCheckoutButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = """DÉTAILLÉ""",
            maxLines = 1
        )
    }
    internal val resetCartButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """Réinitialiser"""
        )
    }
    internal val addByCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """Ajouter"""
        )
    }
    internal val cancelCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """Annuler"""
        )
    }
    internal val itemCodeLabel: @Composable () -> Unit = composableLambdaInstance(
        /* key = */-1048420568,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Code article"""
            )
        }
    ) as @Composable () -> Unit
    internal val itemCodePlaceholder: @Composable () -> Unit = composableLambdaInstance(
        /* key = */857653497,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Référence"""
            )
        }
    ) as @Composable () -> Unit
    internal val itemSearchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        /* key = */-2058119248,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Rechercher article…"""
            )
        }
    ) as @Composable () -> Unit
    internal val scanButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """Scanner"""
        )
    }
    internal val enterCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """Code"""
        )
    }
    /**
     * This has the same text and styling as quickCheckoutButtonText, but it is a separate
     * instance with its own key. Merging the two means choosing one key for both call sites.
     */
    internal val quickCheckoutButtonTextAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = """RAPIDE""",
            maxLines = 1
        )
    }
    internal val detailedCheckoutButtonTextAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = """DÉTAILLÉ""",
            maxLines = 1
        )
    }
    /**
     * This duplicates the search placeholder at key -2058119248. Editing the wording in one place
     * leaves the other unchanged.
     */
    internal val itemSearchPlaceholderAlt: @Composable () -> Unit = composableLambdaInstance(
        /* key = */-1071383385,
        /* tracked = */false,
        /* block = */@Composable {
            Text(
                """Rechercher article…"""
            )
        }
    ) as @Composable () -> Unit
    internal val scanButtonTextAlt: @Composable RowScope.() -> Unit = {
        Text(
            """Scanner"""
        )
    }
    internal val enterCodeButtonTextAlt: @Composable RowScope.() -> Unit = {
        Text(
            """Code"""
        )
    }
    /**
     * The minus sign here is the Unicode minus character, not an ASCII hyphen. Replacing it
     * changes the glyph width next to the "+" button.
     */
    internal val removeOneButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """−"""
        )
    }
    internal val addOneButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """+"""
        )
    }
    /**
     * The abbreviated label keeps this action button short alongside the "−" and "+" buttons.
     */
    internal val removeLineButtonText: @Composable RowScope.() -> Unit = {
        Text(
            """Suppr."""
        )
    }
}

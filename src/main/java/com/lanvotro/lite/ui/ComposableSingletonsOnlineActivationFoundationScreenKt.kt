/*
 * Holds the online activation screen's fixed French labels, and the body of a card shown while
 * online mode is locked, as composable lambdas created once in an object so the same instances can
 * be reused on every recomposition. Each one is built with composableLambdaInstance from a fixed
 * numeric key and false as the tracking flag, which suits bodies that capture nothing that
 * changes. Each is then cast to a plain function type. The RowScope ones fit slots with that
 * receiver, such as Material 3 button content. The ColumnScope one fits a card body, and the
 * receiver-less ones fit label or hint slots. None reads state.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Cached composable lambdas used by the online activation screen. */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$OnlineActivationFoundationScreenKt` {
    /**
     * The Function3 cast puts the receiver first, then the Composer, then the Int change flags, so
     * callers can pass it where a RowScope content slot is expected.
     */
    internal val saveActivationRequestButtonText = composableLambdaInstance(
        1935150845,
        false
    ) @Composable { scope: RowScope ->
        Text("ENREGISTRER LA DEMANDE D'ACTIVATION")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val copyRequestButtonText = composableLambdaInstance(83082683, false) @Composable { scope: RowScope ->
        Text("COPIER LA DEMANDE")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val importLicenseButtonText = composableLambdaInstance(
        1292644902,
        false
    ) @Composable { scope: RowScope ->
        Text("IMPORTER UNE LICENCE SIGNÉE")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The receiving ColumnScope is not used; the nested Column sets its own full width, 14 dp
     * padding and 5 dp gaps between the title and the explanation.
     */
    internal val onlineLockedCardContent = composableLambdaInstance(
        276401751,
        false
    ) @Composable { scope: ColumnScope ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                "Connexion Online verrouillée",
                fontWeight = FontWeight.Bold
            )
            // bodySmall is read from MaterialTheme during composition, so the text follows
            // whatever theme wraps the caller.
            Text(
                "Créez puis authentifiez un utilisateur local protégé avant de configurer, connecter, tester ou déconnecter le mode Online.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * With no receiver, this matches Function2 slots such as a text field label.
     */
    internal val apiAddressLabel = composableLambdaInstance(415959059, false) @Composable {
        Text("Adresse HTTPS de l'API")
    } as Function2<Composer, Int, Unit>

    internal val noDatabaseCredentialsHint = composableLambdaInstance(-684552026, false) @Composable {
        Text("Aucun identifiant PostgreSQL n'est accepté ici.")
    } as Function2<Composer, Int, Unit>

    internal val saveApiAddressButtonText = composableLambdaInstance(
        1669449047,
        false
    ) @Composable { scope: RowScope ->
        Text("ENREGISTRER")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val clearApiAddressButtonText = composableLambdaInstance(
        -1285213888,
        false
    ) @Composable { scope: RowScope ->
        Text("EFFACER")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Only the label names the path; tapping does nothing here, since the click handler belongs to
     * the caller.
     */
    internal val verifyAuthorizationButtonText = composableLambdaInstance(
        -428398236,
        false
    ) @Composable { scope: RowScope ->
        Text("TESTER /me/context AUTHENTIFIÉ")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val disconnectOnlineButtonText = composableLambdaInstance(
        772743107,
        false
    ) @Composable { scope: RowScope ->
        Text("DÉCONNECTER LE MODE EN LIGNE")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val backToOfflineButtonText = composableLambdaInstance(
        -1084283863,
        false
    ) @Composable { scope: RowScope ->
        Text("RETOUR À WOLO LITE")
    } as Function3<RowScope, Composer, Int, Unit>
}

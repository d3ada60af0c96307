package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shown while online actions are locked (no authenticated local user). */
@Composable
fun ApiWoloHelpCard() {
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
        Text(
            "Créez puis authentifiez un utilisateur local protégé avant de configurer, connecter, tester ou déconnecter le mode Online.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

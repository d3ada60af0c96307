package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// QA role selector: a heading, a short explanation, and one selectable card per interface role.
@Composable
private fun RoleQaScreen(role: AndroidUiRole, onRoleChange: (AndroidUiRole) -> Unit) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Rôle d’interface QA", fontWeight = FontWeight.Bold)
        Text(
            "Ce sélecteur sert uniquement à tester la visibilité du drawer. Il ne remplace pas le RBAC serveur C6-B.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Cards follow the declaration order of AndroidUiRole.entries, one per constant, so a new
        // role appears here without changes to this screen.
        AndroidUiRole.entries.forEach {
            // The card and its radio button both call onRoleChange, so a tap anywhere on the card
            // selects it. The selection itself is kept by the caller.
            ElevatedCard(onClick = { onRoleChange(it) }, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // role is non-null, so exactly one radio button is selected at a time.
                    RadioButton(selected = role == it, onClick = { onRoleChange(it) })
                    Spacer(Modifier.width(8.dp))
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(it.label, fontWeight = FontWeight.Bold)
                        Text("Niveau ${it.rank}")
                    }
                }
            }
        }
    }
}

package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvotro.lite.data.CommercialWorkspaceSnapshot
import com.lanvotro.lite.data.LocalSalesRepository

// Loads the commercial workspace snapshot once, then shows either a progress
// indicator or the onboarding screen.
@Composable
private fun CommercialWorkspaceAdminScreen(repository: LocalSalesRepository, operatorCode: String, onSaved: () -> Unit) {
    val loaded = remember { mutableStateOf(false) }
    val snapshot = remember { mutableStateOf(CommercialWorkspaceSnapshot(null, emptyList())) }

    // Keyed on Unit, so the snapshot loads only once while this screen stays composed; a new
    // repository or operatorCode will not reload it.
    LaunchedEffect(Unit) {
        snapshot.value = repository.commercialWorkspaceSnapshot()
        // Set only after the snapshot is assigned, so onboarding never receives the initial empty
        // snapshot.
        loaded.value = true
    }

    if (!loaded.value) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    CommercialOnboardingScreen(
        repository,
        snapshot.value,
        operatorCode,
        false,
        onSaved,
        onSaved,
    )
}

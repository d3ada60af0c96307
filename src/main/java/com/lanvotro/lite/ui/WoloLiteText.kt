package com.lanvotro.lite.ui

/** Button labels of the activation screen (the texts of its composable singletons). */
object WoloLiteText {
    const val UI_GENERATE_SIGNED_ACTIVATION_REQUEST: String = "ENREGISTRER LA DEMANDE D'ACTIVATION"
    const val UI_COPY_SIGNED_REQUEST: String = "COPIER LA DEMANDE"
    const val UI_IMPORT_SIGNED_LICENSE: String = "IMPORTER UNE LICENCE SIGNÉE"
    const val UI_VERIFY_ONLINE_AUTHORIZATION: String = "TESTER /me/context AUTHENTIFIÉ"
    const val UI_BACK_TO_OFFLINE: String = "RETOUR À WOLO LITE"
}

package com.lanvotro.lite.sync

/** Changement pull refusé: la page est annulée et passe en revue sous ce code. */
class SyncMaterializationReviewException(
    val code: String,
    message: String,
) : Exception(message)

package com.evvonia.vertex.lite

/** Erro HTTP com o código de status. */
class CloudHttpException(
    val code: Int,
    message: String
) : IllegalStateException(message)

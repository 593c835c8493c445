/*
 * The CA certificates the agent trusts, each as a PEM text or a subject line.
 */
package com.github.cyvotia.debug

import com.google.gson.annotations.SerializedName

data class ListCertificatesCommandResponse(
    @SerializedName("certificates") val certificates: List<String> = emptyList(),
)

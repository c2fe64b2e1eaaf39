/*
 * Names the cloud snapshot and, through its use as the user id, the local transfer files.
 */
package com.pridavo.sdk.business.data

object TransferConstants {
    const val SNAPSHOT_NAME = "transfer_v1"
}

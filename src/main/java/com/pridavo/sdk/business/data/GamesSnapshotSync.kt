/*
 * Moves a transfer file to and from a Google Play Games saved-game snapshot in the app folder.
 * Both entry points first sign in silently, then open the snapshot named SNAPSHOT_NAME and
 * continue on the pool executor. Writing checks the size, writes the bytes and commits; reading
 * copies the bytes to a temp file and decodes them. Every outcome goes back to the caller's id
 * through sendAsync. Uploads send a bare Throwable or null, and downloads send a (data, error)
 * Pair, which matches what DataManager's receivers cast to.
 */
package com.pridavo.sdk.business.data

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import com.pridavo.sdk.business.BusinessException
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.login1.GooglePlayLogin
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.executor.ThreadDispatcher
import java.io.File

class GamesSnapshotSync {
    fun uploadFile(filePath: String, id: Int) {
        val client = GooglePlayLogin.createClient(isAppFolder = true)
        GooglePlayLogin().trySilentSignIn(client!!) { t, err ->
            if (err != null) {
                sendAsync(id, err)
                return@trySilentSignIn
            }
            // err covers a sign-in that could not run at all. An unsuccessful task is reported as
            // FailWithRetry, with the task's exception kept as the cause.
            if (!t!!.isSuccessful) {
                sendAsync(
                    id,
                    BusinessException(ResultCode.FailWithRetry, "gp signIn fail", t.exception)
                )
                return@trySilentSignIn
            }

            val snapClient = Games.getSnapshotsClient(AppContext.currentActivity!!, t.result)
            // Passing true lets the open create the snapshot on the first upload.
            snapClient.open(TransferConstants.SNAPSHOT_NAME, true, 3)
                .addOnCompleteListener(ThreadDispatcher.ThreadPools.poolExecutor) { t ->
                    onOpenedForWrite(id, filePath, snapClient, t)
                }
        }
    }

    fun downloadData(id: Int) {
        val client = GooglePlayLogin.createClient(isAppFolder = true)
        GooglePlayLogin().trySilentSignIn(client!!) { t, err ->
            if (err != null) {
                sendAsync(id, Pair(null, err))
                return@trySilentSignIn
            }
            if (!t!!.isSuccessful) {
                sendAsync(
                    id,
                    Pair(null, BusinessException(ResultCode.FailWithRetry, "gp signIn fail", t.exception))
                )
                return@trySilentSignIn
            }

            val snapClient = Games.getSnapshotsClient(AppContext.currentActivity!!, t.result)
            // Passing false keeps a read from creating a snapshot that does not exist yet.
            snapClient.open(TransferConstants.SNAPSHOT_NAME, false, 3)
                .addOnCompleteListener(ThreadDispatcher.ThreadPools.poolExecutor) { t ->
                    onOpenedForRead(id, snapClient, t)
                }
        }
    }

    private fun onOpenedForRead(id: Int, snapClient: SnapshotsClient, task: Task<SnapshotsClient.DataOrConflict<Snapshot>>) {
        if (!task.isSuccessful) {
            val throwable = task.exception
            // Only this status code becomes TransferDataNotFound; any other failure to open is
            // reported as FailWithRetry.
            if (throwable is ApiException && throwable.statusCode == 26570) {
                sendAsync(id, Pair(null, BusinessException(ResultCode.TransferDataNotFound)))
                return
            }

            sendAsync(
                id,
                Pair(null, BusinessException(ResultCode.FailWithRetry, "snapshots open fail", task.exception))
            )
            return
        }

        try {
            // data is null when the open reports a conflict, and the !! then throws into the catch
            // below.
            val snapshot = task.result.data!!
            // The contents are copied to a temp file because decodeTmpFile only accepts a path. The
            // snapshot is then discarded, which closes it without changing the saved data.
            val file = File.createTempFile(TransferConstants.SNAPSHOT_NAME, "")
            try {
                file.writeBytes(snapshot.snapshotContents.readFully())
            } finally {
                snapClient.discardAndClose(snapshot)
            }

            val result = decodeTmpFile(file.absolutePath)
            try {
                file.delete()
            } catch (err: Throwable) {
            }

            // decodeTmpFile returns null after reporting its own error, and an empty string is
            // handled the same way. As a result, a null error is only ever sent together with a
            // non-empty result.
            if (result.isNullOrEmpty()) {
                sendAsync(
                    id,
                    Pair(null, BusinessException(ResultCode.TransferDataInvalid))
                )
                return
            }

            sendAsync(id, Pair(result, null))

        } catch (err: Throwable) {
            sendAsync(id, Pair(null, err))
        }
    }

    private fun onOpenedForWrite(
        id: Int,
        filePath: String,
        snapClient: SnapshotsClient,
        task: Task<SnapshotsClient.DataOrConflict<Snapshot>>
    ) {
        if (!task.isSuccessful) {
            sendAsync(
                id,
                BusinessException(ResultCode.FailWithRetry, "snapshots open fail", task.exception)
            )
            return
        }

        try {
            val snapshot = task.result.data!!
            val fileData = File(filePath).readBytes()
            // The limit is 3 * 1024 * 1024 = 3,145,728 bytes, so a file of 3,145,729 bytes throws
            // before anything is written.
            if (fileData.size > 3 * 1024 * 1024)
                throw Exception("snapshots beyond 3m=" + fileData.size)

            if (!snapshot.snapshotContents.writeBytes(fileData))
                throw Exception("snapshots writeBytes fail")

            val metadataChange = SnapshotMetadataChange.Builder()
                .setDescription("Game Data Transfer")
                .build()
            // This listener has no executor, so it runs on the main thread; onCommitted only
            // forwards the result.
            snapClient.commitAndClose(snapshot, metadataChange)
                .addOnCompleteListener { t ->
                    this.onCommitted(id, t)
                }

        } catch (err: Throwable) {
            // A save that failed before commitAndClose leaves the snapshot open: it is discarded.
            task.result.data?.let(snapClient::discardAndClose)
            sendAsync(id, err)
        }
    }

    private fun onCommitted(id: Int, task: Task<SnapshotMetadata>) {
        if (task.isSuccessful) {
            // null is the success signal that DataManager's save receiver checks for.
            sendAsync(id, null)
            return
        }

        sendAsync(
            id,
            BusinessException(ResultCode.FailWithRetry, "snapshots commitAndClose fail", task.exception)
        )
    }
}

package com.dalvitor.pyblock.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.model.AccountStatus
import com.dalvitor.pyblock.data.net.ProRepo

/** Reloads this device's account group into [group]; null when the server can't be reached. */
internal suspend fun refreshGroup(group: MutableState<AccountStatus?>) {
    group.value = ProRepo.accountStatus()
}

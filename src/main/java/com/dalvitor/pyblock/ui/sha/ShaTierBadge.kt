package com.dalvitor.pyblock.ui.sha

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.data.store.EntitlementsStore

/** The membership tier ("PRO", "WHALE") in a small outlined tag; nothing on the free tier. */
@Composable
fun ShaTierBadge() {
    val tag = EntitlementsStore.tierTag ?: return
    val c = if (EntitlementsStore.isWhale) Sha.pp else Sha.ok
    Text(
        tag.uppercase(),
        Modifier.border(1.dp, c, Sha.shape).padding(horizontal = 5.dp, vertical = 1.dp),
        color = c,
        style = Sha.mono(7f, FontWeight.ExtraBold),
        letterSpacing = 1.sp,
    )
}

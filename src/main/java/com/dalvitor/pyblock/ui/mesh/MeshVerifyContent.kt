/*
 * Wraps verifyContent's arguments in an object that can be called like a composable lambda taking
 * a Composer and a changed mask. Each call forwards every stored field in declaration order,
 * followed by both invoke arguments.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.mesh.MeshContacts

import kotlin.jvm.functions.Function2

class MeshVerifyContent(
    val text0: String,
    val text1: String,
    val contact: MeshContacts.Contact,
    val text3: String,
    val state4: MutableState<Boolean>,
    val state5: MutableState<String?>,
    val state6: MutableState<Boolean>,
    val state7: MutableState<MeshContacts.Contact?>,
) : Function2<Composer?, Int, Unit> {
        override fun invoke(
            composer: Composer?,
            changed: Int,
        ) {
            return verifyContent(text0, text1, contact, text3, state4, state5, state6, state7, composer, changed)
        }
    }

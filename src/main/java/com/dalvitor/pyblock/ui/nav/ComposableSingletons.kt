/*
 * Holds seven fixed destination bodies, each showing one screen with no arguments. Because each is
 * a val in an object, every read returns the same lambda instance rather than building a new one.
 */
@file:Suppress("RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "unused", "UnusedImport", "ObjectPropertyName", "ClassName")

package com.dalvitor.pyblock.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.dalvitor.pyblock.ui.screens.academy.BitcoinAcademyScreen
import com.dalvitor.pyblock.ui.screens.cleanblocks.CleanBlocksScreen
import com.dalvitor.pyblock.ui.screens.game.NodeDefenderScreen
import com.dalvitor.pyblock.ui.screens.orders.OrdersScreen
import com.dalvitor.pyblock.ui.screens.setup.MinerSetupScreen
import com.dalvitor.pyblock.ui.screens.template.TemplateScreen
import com.dalvitor.pyblock.ui.screens.workers.WorkerSearchScreen

internal object ComposableSingletons {
    /**
     * The receiver type matches a navigation destination's content lambda. The NavBackStackEntry
     * parameter is never read, so these screens take nothing from the route or its arguments.
     */
    public val `lambda-1`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        OrdersScreen()
    }

    public val `lambda-2`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        TemplateScreen()
    }

    public val `lambda-3`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MinerSetupScreen()
    }

    public val `lambda-4`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        CleanBlocksScreen()
    }

    public val `lambda-5`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        NodeDefenderScreen()
    }

    public val `lambda-6`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        BitcoinAcademyScreen()
    }

    /**
     * This is the last of the seven, and it opens the worker search screen.
     */
    public val `lambda-7`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        WorkerSearchScreen()
    }
}

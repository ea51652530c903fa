package com.dalvitor.pyblock.ui.nav

import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavHostController

/**
 * Captures all five values at construction, so a later invoke uses them as they were then;
 * keyboard may be null.
 */
internal class RootScaffoldAction : Function0<Unit> {
	public override operator fun invoke() {
		runRootScaffoldAction(tab, text, keyboard, flag, navController)
	}

	private val tab: Tab

	private val text: String

	private val keyboard: SoftwareKeyboardController?

	private val flag: Boolean

	private val navController: NavHostController

	internal constructor(
		tab: Tab,
		text: String,
		keyboard: SoftwareKeyboardController?,
		flag: Boolean,
		navController: NavHostController,
	) : super() {
		this.tab = tab
		this.text = text
		this.keyboard = keyboard
		this.flag = flag
		this.navController = navController
	}
}

package com.dalvitor.pyblock.ui.nav

import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavHostController

import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx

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

/**
 * A tap on bottom-bar [tab] while [text] is the current route and [flag] says whether the tab is
 * already selected.
 */
internal fun runRootScaffoldAction(
	tab: Tab,
	text: String,
	keyboard: SoftwareKeyboardController?,
	flag: Boolean,
	navController: NavHostController,
) {
	Haptics.tap() // тактильный отклик на переключение вкладок
	Sfx.select()
	// Смена вкладки прячет клавиатуру.
	if (tab.route != text) keyboard?.hide()
	// Повторный тап по майнингу из вложенного экрана возвращает к корню вкладки.
	if (tab.route == "mining" && flag && text != "mining") {
	    // Если «mining» нет в стеке — переходим на него.
	    if (!navController.popBackStack("mining", false)) {
	        // launchSingleTop keeps a "mining" entry already on top from
	        // being pushed again.
	        navController.navigate("mining") { launchSingleTop = true }
	    }
	} else if (!flag) {
	    navController.navigate(tab.route) {
	        popUpTo(navController.graph.startDestinationId) { saveState = true }
	        launchSingleTop = true
	        restoreState = true
	    }
	}
}

package com.dalvitor.pyblock.ui.nav

import androidx.navigation.NavHostController

import com.dalvitor.pyblock.ui.sha.ShaSettingsBus

/**
 * Open the SHA settings panel and pop the current destination.
 */
private fun showShaSettingsAndPop(nav: NavHostController) {
	ShaSettingsBus.show()
	// popBackStack returns false and leaves the stack unchanged when nothing can pop.
	nav.popBackStack()
	return
}

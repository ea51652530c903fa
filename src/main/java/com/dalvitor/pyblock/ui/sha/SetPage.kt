/*
 * Pairs each main Settings page with its rune glyph and resolves the page's title and subtitle
 * from string resources. Both lookups are exhaustive when expressions with no else branch. Adding
 * a page therefore fails to compile until it gets both a title and a subtitle resource.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvitor.pyblock.R

/** One main Settings page and its rune. */
internal enum class SetPage(val rune: SetRune) {
    /**
     * Each entry's rune is fixed here, and SetRune holds the line segments drawn for it.
     */
    MEMBERSHIP(SetRune.SOWILO),
    SECURITY(SetRune.ALGIZ),
    WALLET(SetRune.FEHU),
    CHAT(SetRune.ANSUZ),
    MESH(SetRune.EHWAZ),
    ASSISTANT(SetRune.KENAZ),
    CONNECTION(SetRune.RAIDHO),
    APPEARANCE(SetRune.WUNJO),
    ABOUT(SetRune.OTHALA),
    /**
     * The semicolon ends the entry list so that member functions can follow.
     */
    ;

    /** Localised page title. */
    @Composable
    fun title(): String = stringResource(
        when (this) {
            MEMBERSHIP -> R.string.shaset_pg_membership
            SECURITY -> R.string.shaset_pg_security
            WALLET -> R.string.shaset_pg_wallet
            CHAT -> R.string.shaset_pg_chat
            // Not every id follows the shaset_pg_ prefix: MESH, ASSISTANT and APPEARANCE take ids
            // with other prefixes.
            MESH -> R.string.mesh_page_title
            ASSISTANT -> R.string.as_page_title
            CONNECTION -> R.string.shaset_pg_connection
            APPEARANCE -> R.string.section_cat_appearance
            ABOUT -> R.string.shaset_pg_about
        },
    )

    /** Localised page subtitle. */
    @Composable
    fun subtitle(): String = stringResource(
        when (this) {
            MEMBERSHIP -> R.string.shaset_pg_membership_sub
            SECURITY -> R.string.shaset_pg_security_sub
            WALLET -> R.string.shaset_pg_wallet_sub
            CHAT -> R.string.shaset_pg_chat_sub
            MESH -> R.string.mesh_page_sub
            ASSISTANT -> R.string.set_idx_assistant_sub
            CONNECTION -> R.string.shaset_pg_connection_sub
            APPEARANCE -> R.string.shaset_pg_appearance_sub
            ABOUT -> R.string.shaset_pg_about_sub
        },
    )
}

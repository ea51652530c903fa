/*
 * Lists the two choices, REQUEST and VERIFY, in declaration order.
 */
package com.dalvitor.pyblock.ui.mesh

enum class MeshNewChoice { REQUEST, VERIFY }

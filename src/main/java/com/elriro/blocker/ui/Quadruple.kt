package com.elriro.blocker.ui

/**
 * Four values carried through one combine step, as Triple carries three.
 */
data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

package com.intellij.jupyter.py.colab.actions

/**
 * [label] itself when it is free, else the first of "label (2)", "label (3)", ... not in [existingNames].
 */
internal fun generateUniqueName(label: String, existingNames: Set<String>): String =
    (sequenceOf(label) + generateSequence(2) { it + 1 }.map { "$label ($it)" }).first { it !in existingNames }

/*
 * Test helpers that find the Compose root among an activity's views, flatten its semantics tree
 * into a list, and read texts or click by label. Each read first idles the main looper so that
 * pending recomposition is done.
 */
package com.zalmemex.agent

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Reads the Compose screen through its semantics, the way ui-test would. */
fun idleMain(millis: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Searches the view tree depth-first and returns the first Compose root found.
 */
private fun View.composeRoot(): ViewRootForTest? = when (this) {
    is ViewRootForTest -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).composeRoot() }
    else -> null
}

private fun Activity.nodes(): List<SemanticsNode> {
    idleMain()
    val root = checkNotNull(window.decorView.composeRoot()).semanticsOwner.unmergedRootSemanticsNode
    // Walks the unmerged tree level by level, so parents come before their descendants; the
    // sequence ends at the first level with no children.
    return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
        .flatten().toList()
}

private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun Activity.texts(): List<String> = nodes().mapNotNull { it.text() }

/** Presses the button whose label is [label] (the [index]-th of those that carry it). */
fun Activity.press(label: String, index: Int = 0) {
    // Throws if fewer than index + 1 nodes carry the label.
    var node: SemanticsNode? = nodes().filter { it.text() == label }[index]
    // The labelled text node is usually not clickable itself, so the walk climbs to the nearest
    // ancestor that has OnClick.
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    checkNotNull(node).config[SemanticsActions.OnClick].action!!.invoke()
    idleMain()
}

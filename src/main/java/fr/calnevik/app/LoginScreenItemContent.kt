/*
 * Draws one list entry as a full-width chip labelled with the role's id, marks it selected when
 * its id matches the current selection, and reports taps through the callback.
 */
package fr.calnevik.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// One selectable role chip in the login screen's role list.
@Composable
internal fun LazyItemScope.LoginScreenItemContent(
    index: Int,
    items: List<TrackingRole>,
    selectedRole: TrackingRole?,
    onRoleSelected: (TrackingRole) -> Unit,
) {
    // The index must lie within the bounds of items, or this lookup throws.
    val role = items[index]
    // Roles are matched by id, not by equality, and a null selection leaves the chip unselected.
    val selected = selectedRole?.id == role.id
    // The click lambda is remembered per callback and role, so recomposition reuses it until
    // either of them changes.
    FilterChip(
        selected = selected,
        onClick = remember(onRoleSelected, role) { { onRoleSelected(role) } },
        label = { Text(role.id) },
        modifier = Modifier.fillMaxWidth(),
    )
}

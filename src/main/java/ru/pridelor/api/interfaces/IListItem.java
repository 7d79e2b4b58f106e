/*
 * Read-only contract for one list row: an id, four text slots, a sort key and an in-progress flag.
 */
package ru.pridelor.api.interfaces;

public interface IListItem
{
	CharSequence getId();

	CharSequence getTopLeft();

	CharSequence getTopRight();

	CharSequence getMain();

	CharSequence getSubMain();

	CharSequence getSortOrder();

	boolean isInProgress();
}

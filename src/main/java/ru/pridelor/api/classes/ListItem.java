/*
 * Abstract base for list rows. It redeclares the six text getters abstract, so each subclass must
 * supply id, main, sub text, both corner texts and sort order. It reports no row as in progress
 * unless a subclass overrides that.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

import ru.pridelor.api.interfaces.IListItem;

public abstract class ListItem implements IListItem,Serializable {

    @Override
    public abstract CharSequence getId();

    @Override
    public abstract CharSequence getMain();

    @Override
    public abstract CharSequence getSortOrder();

    @Override
    public abstract CharSequence getSubMain();

    @Override
    public abstract CharSequence getTopLeft();

    @Override
    public abstract CharSequence getTopRight();

    @Override
    public boolean isInProgress() {
        return false;
    }
}

package ru.pridelor.api.classes;

/**
 * A private-messages folder (inbox, sent, ...).
 */
public class MessagesFolder extends StringPairListItem {

    @Override
    public CharSequence getSortOrder() {
        return id;
    }
}

/*
 * A news category whose sort key is the server's sortorder string rather than its title.
 */
package ru.pridelor.api.classes;

public class NewsCategoryItem extends StringPairListItem {

    private String sortorder;

    public void setSortorder(String sortorder) {
        this.sortorder = sortorder;
    }

    @Override
    public CharSequence getSortOrder() {
        return sortorder;
    }
}

/*
 * Index field whose value comes from a list. It holds the list's id, optional parent and child
 * links and a link to another index. Values are only stored here and are not checked.
 */
package com.dorsatec.node;

import com.dorsatec.data.ListIndex;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.kernel.marshal.Exclude;

public class ListIndexField extends TextIndexField {
    protected String child;
    protected String parent;
    protected Integer parentListIndexId;
    protected boolean isChild;
    protected String listIndexId;
    @Exclude
    protected transient ListIndex list;
    protected String linkToIndex;

    public ListIndexField(ListIndex listIndex) {
        super(IndexType.LIST);
        // The numeric id is stored as its string form.
        this.listIndexId = listIndex.getListIndexId() + "";
        this.list = listIndex;
    }

    public ListIndexField(String listIndexId) {
        super(IndexType.LIST);
        this.listIndexId = listIndexId;
    }

    public ListIndexField() {
        super(IndexType.LIST);
    }

    public boolean getIsChild() {
        return isChild;
    }

    public void setIsChild(boolean isChild) {
        this.isChild = isChild;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    public String getListIndexId() {
        return listIndexId;
    }

    public void setListIndexId(String listIndexId) {
        this.listIndexId = listIndexId;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Integer getParentListIndexId() {
        return parentListIndexId;
    }

    /**
     * Takes a primitive int, so this setter cannot put null back, although the getter returns
     * Integer.
     */
    public void setParentListIndexId(int parentListIndexId) {
        this.parentListIndexId = parentListIndexId;
    }

    public ListIndex getList() {
        return list;
    }

    public void setList(ListIndex list) {
        this.list = list;
    }

    @Override
    public String getLinkToIndex() {
        return linkToIndex;
    }

    @Override
    public void setLinkToIndex(String linkToIndex) {
        this.linkToIndex = linkToIndex;
    }

}

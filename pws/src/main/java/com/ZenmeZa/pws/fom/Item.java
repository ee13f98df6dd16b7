package com.ZenmeZa.pws.fom;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.xfdl.FormNodeP;

/**
 * Provides access to an item in the compiled FOM.
 * 
 */
public abstract class Item {

    /** Use the formnode cache for stuff like getRefCode. */
    static final boolean USE_FORMNODE_CACHE = true;

    /**
     * The form is taken as the page's parent, so page must be non-null for getForm.
     */
    private FormNodeP item, page;

    private int typeCode;
    
    /**
     * Creates a new Item instance.
     */
    public Item(FormNodeP item, FormNodeP page) {
        this.item = item;
        this.page = page;
        this.typeCode = 0;
    }

    /**
     * Returns the form.
     */
    public FormNodeP getForm() throws UWIException {
        return page.getParent();
    }

    /**
     * Returns the item formnode.
     */
    public FormNodeP getItem() {
        return item;
    }

    /**
     * Returns the page for this item.
     */
    public FormNodeP getPage() {
        return page;
    }

    /**
     * Returns the refcode of the item's type.
     */
    public int getItemTypeCode() throws UWIException {
        // Zero means not fetched yet. If item is null or its refcode is 0, the value is fetched
        // again on each call and stays 0.
        if (typeCode == 0) {
            if (item != null) {
                typeCode = item.getRefCode();
            }
        }
        return typeCode;
    }
    
    /**
     * Return the internal version code for this item's parent form.
     */
    abstract int getFormVersion() throws UWIException;

    /**
     * Validation shortand for determining if the item's parent form
     * is the given version or later.
     */
    boolean versionIsAtLeast(int version) throws UWIException {
        // The comparison includes equality, so the given version itself passes.
        return (getFormVersion() >= version);
    }
    
    /**
     * Returns the identifier of this item.
     * @return the identifier of this item
     */
    public abstract String getIdentifier() throws UWIException;
}

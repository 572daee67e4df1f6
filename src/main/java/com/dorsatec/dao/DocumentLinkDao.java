/*
 * A DAO for DocumentLink whose getStub builds an unsaved DocumentLink from a composite key.
 */
package com.dorsatec.dao;

import com.dorsatec.data.document.DocumentLink;
import com.dorsatec.data.document.DocumentLinkPK;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;

@DaoFor(DocumentLink.class)
public class DocumentLinkDao extends DaoImpl<DocumentLink> {
    public DocumentLinkDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override public <T> T getStub(Object identifier) {
        // The identifier must be a DocumentLinkPK; its from-document, to-document and link-type
        // ids are copied onto a new link.
        DocumentLinkPK pk = (DocumentLinkPK) identifier;
        DocumentLink link = new DocumentLink();
        link.setFromDocId(pk.getFromDocId());
        link.setToDocId(pk.getToDocId());
        link.setLinkTypeId(pk.getLinkTypeId());
        return (T) link;
    }


}

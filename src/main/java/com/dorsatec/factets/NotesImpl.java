/*
 * Manages the notes on one document for the session's user. Adding a note fills in missing
 * defaults, puts it at the front of the document's in-memory note list, writes the row, sets the
 * document's has-notes flag and dispatches an add_note event. Removing a note deletes the row and
 * drops the note from the list. getAll filters the list by READ_NOTE permission at each note's
 * visibility level and caches the result in filteredNotes, which each add and remove resets.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.document.facets.Notes;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@EventDef(value = "Document.add_note", properties= "noteId")
public class NotesImpl implements Notes {

          private  User user;
          private Document doc;

          @In private SecurityService security;
          @In private DbManager db;

          /**
           * Notes the current user may read, built by getAll. Null means it must be rebuilt.
           */
          private List<DocumentNote> filteredNotes;

        private DocumentModel model;
          /**
           * The document and user are captured once here, so init always stamps the user the
           * session had at construction.
           */
          public NotesImpl(DocumentModel model) {
              this.model = model;
              this.doc = model.getDoc();
              this.user = model.getSession().getUser();
          }

          public long add(String note) {
              // Uses visibility 0, the same level init falls back to.
              return add(note,0);
          }

          /**
           * The note is linked to the document and given defaults before anything else, so the
           * event payload below can read createdBy and createdDate. The id returned is read from
           * the note after db.insert.
           */
          public long add(DocumentNote dn)  {
             dn.setDocument(doc);
             init(dn);
             // Added before the row is written, as adding loads the list from the database, which would hold it twice
             doc.getNotes().add(0, dn);
             db.insert(dn);
             doc.setHasNotes(true);
             // The owner is optional, so its name is sent as null when no owner is set.
             model.dispatch("add_note", CollectionUtils.toMap("noteId", dn.getNoteId(),"note", dn.getNote(),
                 "noteCreatedBy", dn.getCreatedBy().getName(),
                 "noteCreatedDate", dn.getCreatedDate(),
                 "noteOwner", dn.getOwner() == null ? null : dn.getOwner().getName()));
             filteredNotes = null;
             return dn.getNoteId();
          }


        public long add(String note, Integer visibility) {
            DocumentNote dn = new DocumentNote();
            // A null visibility loads the level-0 DocumentVisibility; otherwise the row with the
            // given id is loaded.
            dn.setVisibility(visibility == null ? db.load(DocumentVisibility.class, 0) : db.load(DocumentVisibility.class, visibility));
            dn.setNote(note);
            return add(dn);
        }



        /**
         * Fills only the fields that are null, so a creator, date or visibility the caller set is
         * kept.
         */
        private DocumentNote init(DocumentNote dn) {
              if ( dn.getCreatedBy() == null) {
                  dn.setCreatedBy(user);
              }
              if ( dn.getCreatedDate() == null ) {
                  dn.setCreatedDate(DateUtils.now());
              }
              if ( dn.getVisibility() == null ) {
                  dn.setVisibility(db.load(DocumentVisibility.class, 0));
              }
              return dn;
        }


        public void remove(long noteId) {
              db.delete(DocumentNote.class, noteId);
              // Only the first list entry with a matching id is removed; if none matches, the list
              // is left as it was.
              for(Iterator<DocumentNote>  iter = doc.getNotes().iterator(); iter.hasNext(); ) {
                  if ( iter.next().getNoteId() == noteId) {
                      iter.remove();
                      break;
                  }
              }
              if ( doc.getNotes().isEmpty()) {
                  doc.setHasNotes(false);
              }
              filteredNotes = null;
            }

          /**
           * Each note's level is its visibility id, or 0 when that is null. A note is kept if the
           * user holds READ_NOTE in the ALL context at that level, or created it and holds it for
           * CREATOR, or owns it and holds it for OWNER. For example, at level 2 a user with only
           * the CREATOR grant sees their own notes but not those of others.
           */
          public List<DocumentNote> getAll() {
              if ( filteredNotes != null ) {
                  // The cached list itself is returned, so every caller shares one instance until
                  // add or remove clears it.
                  return filteredNotes;
              }
              filteredNotes = new ArrayList<>();
              User user = model.getSession().getUser();
              for ( DocumentNote note : doc.getNotes() ) {
                  int level = note.getVisibilityId() == null ? 0 : note.getVisibilityId();
                  boolean all = model.security().has(Permission.READ_NOTE, PermissionContext.ALL ,level);
                  boolean creator = model.security().has(Permission.READ_NOTE, PermissionContext.CREATOR, level);
                  boolean owner = model.security().has(Permission.READ_NOTE, PermissionContext.OWNER,level);
                  if ( all || (note.getCreatedBy().equals(user) && creator) || (note.getOwner() != null &&note.getOwner().equals(user) && owner)) {
                      filteredNotes.add(note);
                  }
              }
              return filteredNotes;
          }


          /**
           * Reads the stored flag rather than counting notes: add sets it, and remove clears it
           * once the list is empty.
           */
          public boolean hasAny() {
              return doc.getHasNotes();
          }

}

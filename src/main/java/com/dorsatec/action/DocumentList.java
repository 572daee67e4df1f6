package com.dorsatec.action;

import com.dorsatec.DocumentModel;

import java.util.ArrayList;

/**
 * The documents a batch action runs over, bound to the thread while it runs.
 */
public class DocumentList extends ArrayList<DocumentModel> {
}

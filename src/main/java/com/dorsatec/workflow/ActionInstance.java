/*
 * Configurable Action built at runtime for workflow use. Name, menu, label, documentBased and user
 * are set through bean setters, while every other attribute of Action returns a fixed value. Each
 * bean getter and its annotation-style accessor read the same field, so a value set through
 * setName is seen by both getName and name.
 */
package com.dorsatec.workflow;

import com.dorsatec.action.Action;
import com.dorsatec.action.ActionLevel;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.security.Permission;

import java.lang.annotation.Annotation;

public class ActionInstance implements Action {
	private String name;
	private String menu;
	private String label;
	/**
	 * Until the setters change them, an instance is document-based and not user-bound.
	 */
	private boolean documentBased = true;
	private boolean user = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isDocumentBased() {
		return documentBased;
	}

	public void setDocumentBased(boolean documentBased) {
		this.documentBased = documentBased;
	}

	@Override
	public String name() {
		return this.name;
	}

	@Override
	public String menu() {
		return this.menu;
	}

	@Override
	public int menuOrder() {
		return 0;
	}

	@Override
	public String label() {
		return this.label;
	}

	/**
	 * Batch use is reported as allowed while batchSupported reports false; both are constants.
	 */
	@Override
	public boolean batchAllowed() {
		return true;
	}

	@Override
	public boolean batchSupported() {
		return false;
	}

	/**
	 * A new array is built on each call and lists the five statuses the action applies to, so a
	 * caller changing it cannot affect later calls.
	 */
	@Override
	public DocumentStatus[] status() {
		return new DocumentStatus[] { DocumentStatus.Current, DocumentStatus.Filed, DocumentStatus.Out,
				DocumentStatus.Record, DocumentStatus.Diarized };
	}

	/**
	 * The permission list is empty; the action's level is reported separately as UPDATE.
	 */
	@Override
	public Permission[] permission() {
		return new Permission[] {};
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}

	@Override
	public boolean user() {
		return user;
	}

	@Override
	public boolean possibleUser() {
		return false;
	}

	@Override
	public boolean lockOwner() {
		return false;
	}

	@Override
	public boolean hasContent() {
		return false;
	}

	@Override
	public boolean documentBased() {
		return documentBased;
	}

	@Override
	public boolean virtual() {
		return false;
	}

	@Override
	public ActionLevel level() {
		return ActionLevel.UPDATE;
	}

	/**
	 * Returning Action.class lets this object stand where an Action annotation instance is
	 * expected.
	 */
	@Override
	public Class<? extends Annotation> annotationType() {
		return Action.class;
	}
}

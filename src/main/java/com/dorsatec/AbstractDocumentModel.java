package com.dorsatec;

import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.model.Model;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Reflection;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * The shared part of the document models: status tests, interpolation, filename parts and model
 * mapping, all built on the abstract getters.
 */
public abstract class AbstractDocumentModel implements DocumentModel {

	@Override
	public User getCreatedBy() {
		return getDoc().getCreatedBy();
	}

	@Override
	public boolean isFiled() {
		return getStatus() == DocumentStatus.Filed;
	}

	@Override
	public boolean isCurrent() {
		return getStatus() == DocumentStatus.Current;
	}

	@Override
	public boolean isOut() {
		return getStatus() == DocumentStatus.Out;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Model> T toModel(Class<? extends Model> modelClass) {
		Model model = Reflection.create(modelClass);
		model.loadFrom(this);
		return (T) model;
	}

	/**
	 * The class is looked up through the script class loader, so generated and script models are
	 * found as well.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Model toModel(String modelClass) {
		Class<?> clazz = Kernel.get(ScriptService.class).getClass(modelClass);
		if (clazz == null || !Model.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException("Unknown model: " + modelClass);
		}
		return toModel((Class<? extends Model>) clazz);
	}

	/**
	 * True when the PDF rendition is stored at its canonical path.
	 */
	@Override
	public boolean hasImage() {
		return content().exists("pdf");
	}

	@Override
	public boolean hasContent() {
		return content().exists("source");
	}

	/**
	 * A document can be checked out by a user who may write it, unless it is out already.
	 */
	@Override
	public boolean canCheckout() {
		return !isOut() && security().has(Permission.WRITE);
	}

	@Override
	public boolean hasPdf() {
		return "PDF".equals(getImageProfileId());
	}

	/**
	 * Ends the use of this model in its session: pending changes are no longer saved at commit.
	 */
	@Override
	public void close() {
		if (getSession() != null) {
			getSession().unmarkDirty(this);
		}
	}

	@Override
	public String interpolate(String expr) {
		return ExpressionUtils.interpolate(expr, getValueResolver());
	}

	/**
	 * The extra values take precedence over the document's own.
	 */
	@Override
	public String interpolate(String expr, Map<String, String> extra) {
		return ExpressionUtils.interpolate(expr, name -> extra.containsKey(name) ? extra.get(name) : resolveVariable(name));
	}

	@Override
	public String getExtension() {
		return FilenameUtils.getExtension(getFilename());
	}

	@Override
	public String getBaseName() {
		return FilenameUtils.getBaseName(getFilename());
	}

	@Override
	public DocumentModel allocate(String party) {
		parties().add(party);
		return this;
	}

	/**
	 * Removes the document from every inbox: all current allocations end, and the document is then
	 * filed.
	 */
	@Override
	public DocumentModel file() {
		parties().remove(parties().getAll());
		return this;
	}

	@Override
	public Object resolveVariable(String key) {
		return getValueResolver().resolveVariable(key);
	}

	public String getContentProfileId() {
		return getDoc().getContentProfileId();
	}

	public String getImageProfileId() {
		return getDoc().getImageProfileId();
	}
}

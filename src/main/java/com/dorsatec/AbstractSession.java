package com.dorsatec;

import com.dorsatec.data.Template;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.datasource.DataSource;
import com.dorsatec.datasource.DataSourceManager;
import com.dorsatec.index.QueryService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.utils.Utils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The convenience overloads of Session, each turned into one of the core calls that subclasses
 * implement (createDocument(Object, DocumentDTO), getNode, createNode(path, type), query(Query)).
 */
public abstract class AbstractSession implements Session {

	@Override
	public boolean hasGlobal(Permission permission) {
		return getUserModel(getUser()).hasGlobal(permission);
	}

	@Override
	public boolean hasAny(Permission... permissions) {
		return getUserModel(getUser()).hasAny(permissions);
	}

	@Override
	public DocumentModel createDocument(Object parent, String name) {
		return createDocument(parent, new DocumentDTO().filename(name));
	}

	@Override
	public DocumentModel createDocument(Template template, Object parent, String name) {
		return createDocument(template, parent, new DocumentDTO().filename(name));
	}

	/**
	 * The new document starts from the template's document: its filename and content are used
	 * where the dto gives none. A template whose documentPath is "_empty_" has no document.
	 */
	@Override
	public DocumentModel createDocument(Template template, Object parent, DocumentDTO dto) {
		String path = template.getDocumentPath();
		if (!Utils.isEmpty(path) && !"_empty_".equals(path)) {
			DocumentModel source = getDocument(path);
			if (source == null) {
				throw new DocumentNotFoundException("Template document not found: " + path);
			}
			if (dto.getFilename() == null) {
				dto.setFilename(source.getFilename());
			}
			if (dto.getContent() == null) {
				dto.setContent(source.content().read());
			}
		}
		return createDocument(parent, dto);
	}

	@Override
	public DocumentModel createDocument(Object parent, String name, InputStream content) {
		return createDocument(parent, new DocumentDTO().filename(name).content(content));
	}

	@Override
	public DocumentModel createDocument(Object parent, String name, Map<String, String> namedSlots) {
		return createDocument(parent, new DocumentDTO().filename(name).indexes(namedSlots));
	}

	/**
	 * An item is a document that has only metadata, no file.
	 */
	@Override
	public DocumentModel createItem(Object parent, DocumentDTO dto) {
		return createDocument(parent, dto);
	}

	@Override
	public DocumentModel createItem(Object parent, String name) {
		return createItem(parent, new DocumentDTO().filename(name));
	}

	@Override
	public NodeModel createNode(String path) {
		return createNode(path, "FOLDER");
	}

	@Override
	public NodeModel node(String path) {
		return getNode(path);
	}

	@Override
	public NodeModel createOrGetNode(String path) {
		NodeModel node = node(path);
		return node != null ? node : createNode(path);
	}

	@Override
	public DataSource getDataSource(String name) {
		return Kernel.get(DataSourceManager.class).get(name);
	}

	/**
	 * By user name first, then by login or email address; null when none matches.
	 */
	@Override
	public User resolveUser(String nameOrEmail) {
		if (Utils.isEmpty(nameOrEmail)) {
			return null;
		}
		User user = Kernel.get(PartyResolver.class).resolveUser(nameOrEmail);
		if (user == null) {
			user = Kernel.get(DbManager.class).firstResult(User.class, "FROM User u WHERE u.login = :key OR u.email = :key", "key", nameOrEmail.trim());
		}
		return user;
	}

	/**
	 * A new user gets the email address as login and firstName as name.
	 */
	@Override
	public User createOrGetUser(String firstName, String email) {
		User user = resolveUser(email);
		if (user == null) {
			user = createUser(email, firstName);
			user.setEmail(email);
		}
		return user;
	}

	@Override
	public List<DocumentModel> query(String pql) {
		return query(Kernel.get(QueryService.class).parse(pql));
	}
}

-- Rows every new database starts with.

-- Everyone comes first: the users' triggers put every active user in it.
INSERT INTO groups (groupId, name, createdDate) VALUES (1, 'Everyone', CURRENT_TIMESTAMP);

-- Administrator logs in with an empty password the first time and is then asked for one.
INSERT INTO users (userId, name, login, password, userType, active, activeDirectory, createdDate) VALUES
    (1, 'Administrator', 'administrator', '', 'FULL', 1, 0, CURRENT_TIMESTAMP),
    (2, 'Guest', 'guest', NULL, 'SYSTEM', 1, 0, CURRENT_TIMESTAMP),
    (3, 'System', 'system', NULL, 'SYSTEM', 1, 0, CURRENT_TIMESTAMP);

INSERT INTO node_type (nodeTypeId, containerOnly) VALUES ('FOLDER', 0), ('DIVISION', 0);

-- 0 is the default level; a higher id is more restricted.
INSERT INTO document_visibility (visibilityId, description) VALUES (0, 'Normal'), (1, 'Confidential'), (2, 'Secret');

INSERT INTO meta_model (metaModelId, name, nodeOwnerId) VALUES (1, 'Default', NULL);

INSERT INTO node (nodeId, name, description, parentNodeId, path, nodeTypeId, metaModelId, virtual, createdBy, createdDate) VALUES
    (1, 'System', 'System', NULL, '1.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (2, 'templates', 'Templates', 1, '1.2.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (3, 'workflow', 'Workflows', 1, '1.3.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (4, 'Trash', 'Deleted documents', 1, '1.4.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (5, 'Sent Emails', 'Sent e-mails', 1, '1.5.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (6, 'Generated Reports', 'Generated reports', 1, '1.6.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (7, 'Scripts', 'Scripts', 1, '1.7.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (8, 'forms', 'Forms', 1, '1.8.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (9, 'reports', 'Reports', 1, '1.9.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (10, 'jars', 'Jars', 1, '1.10.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (11, 'plugins', 'Plugins', 1, '1.11.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP),
    (12, 'wiki', 'Wiki', 1, '1.12.', 'FOLDER', 1, 0, 3, CURRENT_TIMESTAMP);

-- Content profiles by file extension; PDF is also the image profile of documents with a PDF rendition.
INSERT INTO profile (profileId, profileType, description, icon, mimeType) VALUES
    ('UNKNOWN', 'CONTENT', 'Unknown', 'unknown', 'application/octet-stream'),
    ('FORM', 'CONTENT', 'Form', 'form', NULL),
    ('PDF', 'IMAGE', 'PDF', 'pdf', 'application/pdf'),
    ('FAILED_CONVERSION', 'IMAGE', 'Failed conversion', 'unknown', NULL),
    ('WORD', 'CONTENT', 'Word document', 'word', 'application/msword'),
    ('WORDX', 'CONTENT', 'Word document', 'word', 'application/vnd.openxmlformats-officedocument.wordprocessingml.document'),
    ('EXCEL', 'CONTENT', 'Excel workbook', 'excel', 'application/vnd.ms-excel'),
    ('EXCELX', 'CONTENT', 'Excel workbook', 'excel', 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet'),
    ('POWERPOINT', 'CONTENT', 'PowerPoint presentation', 'powerpoint', 'application/vnd.ms-powerpoint'),
    ('POWERPOINTX', 'CONTENT', 'PowerPoint presentation', 'powerpoint', 'application/vnd.openxmlformats-officedocument.presentationml.presentation'),
    ('TEXT', 'CONTENT', 'Text', 'text', 'text/plain'),
    ('CSV', 'CONTENT', 'CSV', 'text', 'text/csv'),
    ('HTML', 'CONTENT', 'HTML', 'html', 'text/html'),
    ('XML', 'CONTENT', 'XML', 'text', 'application/xml'),
    ('JSON', 'CONTENT', 'JSON', 'text', 'application/json'),
    ('RTF', 'CONTENT', 'Rich text', 'word', 'application/rtf'),
    ('JPEG', 'CONTENT', 'JPEG image', 'image', 'image/jpeg'),
    ('PNG', 'CONTENT', 'PNG image', 'image', 'image/png'),
    ('GIF', 'CONTENT', 'GIF image', 'image', 'image/gif'),
    ('TIFF', 'CONTENT', 'TIFF image', 'image', 'image/tiff'),
    ('BMP', 'CONTENT', 'Bitmap image', 'image', 'image/bmp'),
    ('EMAIL', 'CONTENT', 'E-mail', 'email', 'message/rfc822'),
    ('OUTLOOK', 'CONTENT', 'Outlook message', 'email', 'application/vnd.ms-outlook'),
    ('ZIP', 'CONTENT', 'Zip archive', 'zip', 'application/zip');

INSERT INTO profile_extension (profileId, extension) VALUES
    ('PDF', 'pdf'), ('WORD', 'doc'), ('WORDX', 'docx'), ('EXCEL', 'xls'), ('EXCELX', 'xlsx'), ('POWERPOINT', 'ppt'),
    ('POWERPOINTX', 'pptx'), ('TEXT', 'txt'), ('TEXT', 'log'), ('CSV', 'csv'), ('HTML', 'html'), ('HTML', 'htm'), ('XML', 'xml'),
    ('JSON', 'json'), ('RTF', 'rtf'), ('JPEG', 'jpg'), ('JPEG', 'jpeg'), ('PNG', 'png'), ('GIF', 'gif'), ('TIFF', 'tif'),
    ('TIFF', 'tiff'), ('BMP', 'bmp'), ('EMAIL', 'eml'), ('OUTLOOK', 'msg'), ('ZIP', 'zip');

INSERT INTO link_type (linkTypeId, fromLabel, toLabel, deletable) VALUES ('MANUAL', 'Related to', 'Related to', 1);

INSERT INTO document_audit_type (auditTypeId, description) VALUES
    ('CREATED', 'Created'), ('IMPORTED', 'Imported'), ('ALLOCATED', 'Allocated'), ('CHECKED_IN', 'Checked In'),
    ('ADDED_NOTE', 'Added Note');

-- SIGN is the role e-signing grants to signers; Full Control holds every node and document permission.
INSERT INTO role (roleId, name) VALUES (1, 'SIGN'), (2, 'Full Control');

INSERT INTO role_permission (roleId, permission) VALUES
    (1, 'READ'), (1, 'SIGN'), (1, 'READ_CONTENT'), (1, 'WRITE'), (1, 'READ_METADATA'), (1, 'WRITE_METADATA'), (1, 'READ_HISTORY'),
    (2, 'READ'), (2, 'SEE'), (2, 'WRITE'), (2, 'DELETE'), (2, 'MOVE'), (2, 'IMPORT'), (2, 'RETRIEVE'), (2, 'RECALL'),
    (2, 'RECALL_OWN'), (2, 'SIGN'), (2, 'READ_CONTENT'), (2, 'READ_METADATA'), (2, 'WRITE_METADATA'), (2, 'READ_HISTORY'),
    (2, 'READ_NOTE'), (2, 'READ_ATTACHMENT'), (2, 'ADD_ATTACHMENT'), (2, 'DELETE_ATTACHMENT'), (2, 'DELETE_OWN_ATTACHMENT'),
    (2, 'RESTORE_VERSION'), (2, 'CHANGE_VISIBILITY'), (2, 'ASSIGN_OWNERSHIP'), (2, 'TAKE_OWNERSHIP'), (2, 'NODE_ADMIN');

-- Administrator administers the system and has full control of the System folders.
INSERT INTO permission (objectName, objectId, path, userId, permission, roleId, type, context, visibilityId, createdBy, createdDate) VALUES
    ('global', '0', NULL, 1, 'ADMIN', NULL, 'PERMIT', 'ALL', 0, 3, CURRENT_TIMESTAMP),
    ('node', '1', '1.', 1, NULL, 2, 'PERMIT', 'ALL', 0, 3, CURRENT_TIMESTAMP);

-- The template a remote session (remote/RemoteSessionImpl) makes a document without content from; "_empty_": no document.
INSERT INTO template (templateId, name, node, documentPath, metaModelId, type) VALUES (1, 'Item (no file)', NULL, '_empty_', NULL, 'DOCUMENT');

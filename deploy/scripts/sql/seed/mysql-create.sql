-- Schema of a new database (MySQL / MariaDB). Tables and columns follow the entities of
-- com.dorsatec.data and the SQL written in the code.

CREATE TABLE db_version (
    version INT NOT NULL PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- parties

CREATE TABLE users (
    userId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE,
    login VARCHAR(255),
    password VARCHAR(255),
    email VARCHAR(255),
    mobile VARCHAR(255),
    phone VARCHAR(255),
    fax VARCHAR(255),
    title VARCHAR(255),
    division VARCHAR(255),
    additional VARCHAR(255),
    idnumber VARCHAR(255),
    tenant VARCHAR(255),
    userType VARCHAR(32),
    active BOOLEAN NOT NULL DEFAULT 1,
    activeDirectory BOOLEAN NOT NULL DEFAULT 0,
    passwordExpired BOOLEAN,
    outOfOffice DATETIME,
    createdDate DATETIME,
    createdBy INT,
    INDEX (login)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_properties (
    userId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (userId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE groups (
    groupId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE,
    createdBy INT,
    createdDate DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_group (
    userId INT NOT NULL,
    groupId INT NOT NULL,
    PRIMARY KEY (userId, groupId),
    INDEX (groupId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE route (
    routeId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE route_position (
    routePositionId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    routeId INT,
    routePosition INT NOT NULL DEFAULT 0,
    last BOOLEAN NOT NULL DEFAULT 0,
    routeToUser INT,
    routeToGroup INT,
    routeToRoute INT,
    escalateToUser INT,
    escalateToGroup INT,
    escalateToRoute INT,
    escalateFirst BOOLEAN NOT NULL DEFAULT 0,
    escalateNext BOOLEAN NOT NULL DEFAULT 0,
    escalatePrev BOOLEAN NOT NULL DEFAULT 0,
    sendNotification BOOLEAN,
    timeout VARCHAR(255),
    distribution VARCHAR(32),
    INDEX (routeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE contact (
    contactId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    email VARCHAR(255),
    mobile VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE workflow (
    workflowId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tenant (
    tenantId VARCHAR(255) NOT NULL PRIMARY KEY,
    apiKey VARCHAR(255),
    users INT NOT NULL DEFAULT 0,
    storage INT NOT NULL DEFAULT 0,
    maxUsers INT NOT NULL DEFAULT 0,
    maxStorage INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_session (
    sessionId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    userId INT,
    jsessionId VARCHAR(255),
    startDate DATETIME,
    endDate DATETIME,
    userAgent VARCHAR(1024),
    host VARCHAR(255),
    hostname VARCHAR(255),
    INDEX (userId),
    INDEX (jsessionId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_token (
    userTokenId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    userId INT,
    token VARCHAR(255) UNIQUE,
    expiry DATETIME,
    INDEX (userId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_token_property (
    userTokenId BIGINT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (userTokenId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE queue_config (
    queueId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE,
    query TEXT,
    filter TEXT,
    size INT NOT NULL DEFAULT 0,
    timeout INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE queue_config_property (
    queueId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (queueId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The Everyone group holds every active user: these triggers keep its user_group rows.

CREATE TRIGGER users_everyone_insert AFTER INSERT ON users FOR EACH ROW
    INSERT IGNORE INTO user_group (userId, groupId)
    SELECT NEW.userId, g.groupId FROM groups g WHERE g.name = 'Everyone' AND NEW.active;

CREATE TRIGGER users_everyone_activate AFTER UPDATE ON users FOR EACH ROW
    INSERT IGNORE INTO user_group (userId, groupId)
    SELECT NEW.userId, g.groupId FROM groups g WHERE g.name = 'Everyone' AND NEW.active AND NOT OLD.active;

CREATE TRIGGER users_everyone_deactivate AFTER UPDATE ON users FOR EACH ROW
    DELETE FROM user_group WHERE userId = NEW.userId AND OLD.active AND NOT NEW.active
    AND groupId IN (SELECT g.groupId FROM groups g WHERE g.name = 'Everyone');

-- nodes and meta models

CREATE TABLE node_type (
    nodeTypeId VARCHAR(255) NOT NULL PRIMARY KEY,
    containerOnly BOOLEAN NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE node (
    nodeId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    description VARCHAR(255),
    parentNodeId INT,
    path VARCHAR(1024),
    nodeTypeId VARCHAR(255),
    metaModelId INT,
    visibilityId INT,
    nodeOrder INT,
    primaryIndex VARCHAR(255),
    autoFile VARCHAR(255),
    virtual BOOLEAN NOT NULL DEFAULT 0,
    createdBy INT,
    createdDate DATETIME,
    INDEX (parentNodeId),
    INDEX (metaModelId),
    FOREIGN KEY (parentNodeId) REFERENCES node (nodeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE node_property (
    nodeId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (nodeId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE node_link (
    nodeLinkId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    nodeId INT,
    query TEXT,
    INDEX (nodeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE meta_model (
    metaModelId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    nodeOwnerId INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE meta_model_field (
    fieldId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    version INT NOT NULL DEFAULT 0,
    metaModelId INT,
    name VARCHAR(255),
    description VARCHAR(255),
    indexType VARCHAR(32),
    listIndexId INT,
    linkToIndex VARCHAR(255),
    autoNumberId INT,
    defaultValue VARCHAR(255),
    tooltip VARCHAR(255),
    regex VARCHAR(255),
    minLength INT,
    maxLength INT,
    min BIGINT,
    max BIGINT,
    future BOOLEAN,
    past BOOLEAN,
    fieldOrder INT,
    displayWidth INT,
    mandatory BOOLEAN NOT NULL DEFAULT 0,
    required BOOLEAN NOT NULL DEFAULT 0,
    editable BOOLEAN NOT NULL DEFAULT 1,
    readOnly BOOLEAN NOT NULL DEFAULT 0,
    visible BOOLEAN NOT NULL DEFAULT 1,
    summaryEnabled BOOLEAN NOT NULL DEFAULT 1,
    INDEX (metaModelId),
    FOREIGN KEY (metaModelId) REFERENCES meta_model (metaModelId) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE meta_model_field_property (
    fieldId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (fieldId, property),
    FOREIGN KEY (fieldId) REFERENCES meta_model_field (fieldId) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE auto_number (
    autoNumberId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prefix VARCHAR(255),
    padding INT NOT NULL DEFAULT 0,
    nextSeqNum BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE data_source (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    type VARCHAR(16),
    query TEXT,
    url VARCHAR(255),
    username VARCHAR(255),
    password VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE list_index (
    listIndexId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE,
    description VARCHAR(255),
    parentId INT,
    dataSourceId VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE list_index_value (
    valueId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    listIndexId INT NOT NULL,
    value VARCHAR(255),
    description VARCHAR(255),
    parentValueId BIGINT,
    INDEX (listIndexId),
    INDEX (parentValueId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- documents

CREATE TABLE document_visibility (
    visibilityId INT NOT NULL PRIMARY KEY,
    description VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- content and image profiles share the table; profileType tells them apart
CREATE TABLE profile (
    profileId VARCHAR(255) NOT NULL PRIMARY KEY,
    profileType VARCHAR(31) NOT NULL,
    description VARCHAR(255),
    icon VARCHAR(255),
    mimeType VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE profile_extension (
    profileId VARCHAR(255) NOT NULL,
    extension VARCHAR(255),
    INDEX (profileId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE form (
    formId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE,
    formType VARCHAR(16),
    nodeId INT,
    autoNumberId INT,
    imageId BIGINT,
    scriptId BIGINT,
    templateId BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document (
    docId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    filename VARCHAR(255),
    title VARCHAR(255),
    subject VARCHAR(255),
    status VARCHAR(16),
    nodeId INT,
    nodePath VARCHAR(1024),
    visibilityId INT,
    formId INT,
    contentProfileId VARCHAR(255),
    imageProfileId VARCHAR(255),
    createdBy INT,
    createdDate DATETIME,
    lastModified DATETIME,
    ownerId INT,
    ownerGroupId INT,
    lockOwnerId INT,
    contentVersion VARCHAR(32),
    contentSize BIGINT,
    dataVersion BIGINT NOT NULL DEFAULT 0,
    currentUsers TEXT,
    pastUsers TEXT,
    documentUsers TEXT,
    hasLinks BOOLEAN NOT NULL DEFAULT 0,
    hasNotes BOOLEAN NOT NULL DEFAULT 0,
    hasAttachments BOOLEAN NOT NULL DEFAULT 0,
    INDEX (nodeId),
    INDEX (nodePath(255)),
    FOREIGN KEY (formId) REFERENCES form (formId),
    FOREIGN KEY (nodeId) REFERENCES node (nodeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_index (
    docId BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (docId, name),
    INDEX (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- one row per document; a column per summary-enabled index field is added at runtime
CREATE TABLE document_summary_index (
    docId BIGINT NOT NULL PRIMARY KEY,
    nodeId INT,
    INDEX (nodeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_allocation (
    allocationId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    docId BIGINT,
    userId INT,
    groupId INT,
    createdBy INT,
    routeCreatedBy INT,
    routePositionId INT,
    isCurrent BOOLEAN NOT NULL DEFAULT 0,
    isRead BOOLEAN NOT NULL DEFAULT 0,
    createdDate DATETIME,
    startDate DATETIME,
    endDate DATETIME,
    expireDate DATETIME,
    expireAction VARCHAR(255),
    comment TEXT,
    INDEX (docId),
    INDEX (userId, isCurrent)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_attachment (
    attachmentId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    docId BIGINT NOT NULL,
    filename VARCHAR(255),
    description VARCHAR(255),
    size BIGINT NOT NULL DEFAULT 0,
    createdBy INT,
    createdDate DATETIME,
    INDEX (docId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_audit_type (
    auditTypeId VARCHAR(255) NOT NULL PRIMARY KEY,
    description VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_audit (
    auditId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    docId BIGINT,
    auditTypeId VARCHAR(255),
    audit TEXT,
    createdBy INT,
    createdDate DATETIME,
    INDEX (docId),
    INDEX (createdDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_note (
    noteId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    docId BIGINT,
    note TEXT,
    visibilityId INT,
    createdBy INT,
    createdDate DATETIME,
    INDEX (docId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_version (
    versionId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    docId BIGINT NOT NULL,
    version VARCHAR(32),
    comment TEXT,
    title VARCHAR(255),
    subject VARCHAR(255),
    createdBy INT,
    createdDate DATETIME,
    INDEX (docId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE link_type (
    linkTypeId VARCHAR(255) NOT NULL PRIMARY KEY,
    fromLabel VARCHAR(255),
    toLabel VARCHAR(255),
    deletable BOOLEAN NOT NULL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE document_link (
    fromDocId BIGINT NOT NULL,
    toDocId BIGINT NOT NULL,
    linkTypeId VARCHAR(255) NOT NULL,
    PRIMARY KEY (fromDocId, toDocId, linkTypeId),
    INDEX (toDocId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE file_path (
    filePathId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    docId BIGINT NOT NULL,
    path VARCHAR(1024),
    size BIGINT NOT NULL DEFAULT 0,
    checksum VARCHAR(255),
    INDEX (docId),
    INDEX (checksum)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- security

CREATE TABLE role (
    roleId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE role_permission (
    roleId INT NOT NULL,
    permission VARCHAR(64),
    INDEX (roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE permission (
    permissionId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    objectName VARCHAR(32),
    objectId VARCHAR(255),
    path VARCHAR(1024),
    userId INT,
    groupId INT,
    permission VARCHAR(64),
    roleId INT,
    type VARCHAR(16),
    context VARCHAR(16),
    visibilityId INT,
    createdBy INT,
    createdDate DATETIME,
    INDEX (objectName, objectId),
    INDEX (userId),
    INDEX (groupId),
    FOREIGN KEY (roleId) REFERENCES role (roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- system

CREATE TABLE server_node (
    serverId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    hostname VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE scheduled_task (
    scheduledTaskId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    task VARCHAR(255),
    data TEXT,
    schedule VARCHAR(255),
    serverId INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE scheduled_rule (
    scheduledRuleId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    rule VARCHAR(255),
    query TEXT,
    description VARCHAR(255),
    schedule VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE scheduled_rule_property (
    scheduledRuleId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (scheduledRuleId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE rule_application (
    ruleApplicationId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    rule VARCHAR(255),
    node VARCHAR(255),
    events VARCHAR(255),
    disable BOOLEAN NOT NULL DEFAULT 0,
    async BOOLEAN NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE rule_application_property (
    ruleApplicationId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (ruleApplicationId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE report (
    reportId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    filename VARCHAR(255),
    outputType VARCHAR(255),
    parameters TEXT,
    columns TEXT,
    reportType VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE report_schedule (
    reportScheduleId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    reportId INT,
    nodeId INT,
    parties TEXT,
    schedule VARCHAR(255),
    FOREIGN KEY (reportId) REFERENCES report (reportId) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE system_audit (
    auditId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    entity VARCHAR(255),
    entityId VARCHAR(255),
    action VARCHAR(255),
    description VARCHAR(255),
    host VARCHAR(255),
    hostname VARCHAR(255),
    createdBy INT,
    createdDate DATETIME,
    INDEX (createdDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE system_property (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    value TEXT,
    type VARCHAR(255),
    section VARCHAR(255),
    label VARCHAR(255),
    defaultValue VARCHAR(255),
    secure BOOLEAN NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE template (
    templateId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    node VARCHAR(255),
    documentPath VARCHAR(255),
    metaModelId INT,
    type VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE timed_event (
    timedEventId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    date DATETIME,
    handlerClass VARCHAR(255),
    data TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE watermark_config (
    watermarkId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE,
    imagePath VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE watermark_config_property (
    watermarkId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (watermarkId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE workflow_history (
    workflowHistoryId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    docId BIGINT NOT NULL,
    workflowNodeId VARCHAR(255),
    startDate DATETIME,
    endDate DATETIME,
    allocationId BIGINT,
    INDEX (docId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE queue_history (
    queueHistoryId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    queueId INT NOT NULL,
    userId INT NOT NULL,
    docId BIGINT NOT NULL,
    startDate DATETIME,
    endDate DATETIME,
    auditId BIGINT NOT NULL DEFAULT 0,
    INDEX (queueId, startDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE queue_history_aggregate (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    queueId INT NOT NULL,
    userId INT,
    createdDate DATETIME,
    currentSize BIGINT NOT NULL DEFAULT 0,
    inSla BIGINT NOT NULL DEFAULT 0,
    takenCount BIGINT NOT NULL DEFAULT 0,
    completedCount BIGINT NOT NULL DEFAULT 0,
    avgTime BIGINT NOT NULL DEFAULT 0,
    percentile BIGINT,
    medianTime BIGINT,
    INDEX (queueId, createdDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE monitor_notification (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    event VARCHAR(255),
    period VARCHAR(255),
    lowerThreshold BIGINT,
    upperThreshold BIGINT,
    emailTo VARCHAR(255),
    emailSubject VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE message (
    messageId BIGINT NOT NULL PRIMARY KEY,
    queue VARCHAR(255),
    data LONGBLOB
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE index_partition_config (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    refreshInterval VARCHAR(255),
    commitInterval VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- content stores and imports

CREATE TABLE file_store (
    fileStoreId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) UNIQUE,
    type VARCHAR(16),
    serverId INT,
    storeOrder INT NOT NULL DEFAULT 0,
    sync BOOLEAN NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE file_store_property (
    fileStoreId INT NOT NULL,
    property VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (fileStoreId, property)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE email_account (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    host VARCHAR(255),
    username VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE email_import (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    serverId INT,
    nodeId INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE file_import (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    serverId INT,
    nodeId INT,
    runInterval VARCHAR(255),
    folderPath VARCHAR(255),
    fileImportType VARCHAR(32),
    datamapId INT,
    formId INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tables, views and reference rows of the member module (MariaDB / MySQL dialect).
SET NAMES utf8mb4;

CREATE TABLE sys_union (
  id VARCHAR(64) PRIMARY KEY, unioncode VARCHAR(32), unionname VARCHAR(128), telephone VARCHAR(32)
);
CREATE TABLE sys_unit (
  id VARCHAR(64) PRIMARY KEY, name VARCHAR(128), unitcode VARCHAR(32), unionid VARCHAR(64), unitlevel INT
);
CREATE TABLE sys_user (
  id VARCHAR(64) PRIMARY KEY, loginname VARCHAR(64) NOT NULL, username VARCHAR(64),
  password VARCHAR(128), salt VARCHAR(64), sex VARCHAR(8), birthday VARCHAR(10), idType VARCHAR(32),
  idcard VARCHAR(32), mobile VARCHAR(32), nation VARCHAR(32), marriage VARCHAR(32),
  education VARCHAR(64), academicDegree VARCHAR(64), political VARCHAR(64), position VARCHAR(64),
  jobTitle VARCHAR(64), homeAddress VARCHAR(255), registeredResidence VARCHAR(255),
  specialSkill VARCHAR(255), vita TEXT, family TEXT, personType VARCHAR(64), userState VARCHAR(64),
  unitid VARCHAR(64), unionid VARCHAR(64), threeUnitId VARCHAR(64), unionGroupId VARCHAR(64),
  campusId VARCHAR(64), campusName VARCHAR(64), member INT DEFAULT 0, memberStatus INT,
  memberOrigin INT, memberJoinTime DATETIME, welfareMember INT DEFAULT 0, welfareMemberJoinTime DATETIME
);
-- yearly archive of the members; the unit and union names are filled in as a row is written
CREATE TABLE member_his LIKE sys_user;
ALTER TABLE member_his ADD userId VARCHAR(64), ADD `year` INT, ADD unitname VARCHAR(128),
  ADD unitcode VARCHAR(32), ADD unionname VARCHAR(128), ADD unioncode VARCHAR(32);
CREATE TRIGGER member_his_names BEFORE INSERT ON member_his FOR EACH ROW
  SET NEW.unitname = (SELECT name FROM sys_unit WHERE id = NEW.unitid),
      NEW.unitcode = (SELECT unitcode FROM sys_unit WHERE id = NEW.unitid),
      NEW.unionname = (SELECT unionname FROM sys_union WHERE id = NEW.unionid),
      NEW.unioncode = (SELECT unioncode FROM sys_union WHERE id = NEW.unionid);
CREATE TABLE user_history LIKE sys_user;
ALTER TABLE user_history ADD changeTime DATETIME, ADD changeType INT;

CREATE TABLE sys_role (id VARCHAR(64) PRIMARY KEY, code VARCHAR(32), name VARCHAR(64));
CREATE TABLE sys_user_role (userId VARCHAR(64), roleId VARCHAR(64), unionid VARCHAR(64));
CREATE TABLE sys_menu (
  id VARCHAR(64) PRIMARY KEY, name VARCHAR(64), href VARCHAR(255), icon VARCHAR(64), permission VARCHAR(128)
);
CREATE TABLE sys_role_menu (roleId VARCHAR(64), menuId VARCHAR(64));
CREATE TABLE sys_dict (
  id VARCHAR(64) PRIMARY KEY, parentId VARCHAR(64), code VARCHAR(64), name VARCHAR(64), location INT
);
CREATE TABLE sys_signature (id VARCHAR(64) PRIMARY KEY, data LONGTEXT);
CREATE TABLE audit (
  id VARCHAR(64) PRIMARY KEY, auditPass TINYINT(1), auditOpinion VARCHAR(255), auditSign LONGTEXT,
  auditTime DATETIME, username VARCHAR(64)
);
CREATE TABLE audit_state (stateId INT PRIMARY KEY, stateName VARCHAR(64), stateColor VARCHAR(32));
CREATE TABLE member_apply_record (
  id VARCHAR(64) PRIMARY KEY, userId VARCHAR(64), unionId VARCHAR(64), applyTime DATETIME, stateId INT,
  unionAuditId VARCHAR(64), schoolAuditId VARCHAR(64), signId VARCHAR(64), memberStates INT,
  applyFunMember TINYINT(1)
);
CREATE TABLE member_change_record (
  id VARCHAR(64) PRIMARY KEY, userId VARCHAR(64), recordMode INT, `type` INT, applyOrigin INT,
  applyTime DATETIME, stateId INT, originUnitId VARCHAR(64), originUnionId VARCHAR(64),
  currentUnitId VARCHAR(64), currentUnionId VARCHAR(64), unionAuditId VARCHAR(64), schoolAuditId VARCHAR(64)
);
CREATE TABLE member_check_self_task (
  id VARCHAR(64) PRIMARY KEY, taskId VARCHAR(64), userId VARCHAR(64), isFinish TINYINT(1) DEFAULT 0
);

CREATE VIEW `user` AS
  SELECT u.*, unit.name unitname, unit.unitcode, un.unionname, un.unioncode
  FROM sys_user u LEFT JOIN sys_unit unit ON u.unitid = unit.id LEFT JOIN sys_union un ON u.unionid = un.id;
CREATE VIEW member AS SELECT * FROM `user` WHERE member = 1;
-- the archive as the History page reads it: it adds the unit and union names itself
CREATE VIEW member_history AS
  SELECT id, loginname, username, password, salt, sex, birthday, idType, idcard, mobile, nation, marriage,
    education, academicDegree, political, position, jobTitle, homeAddress, registeredResidence, specialSkill,
    vita, family, personType, userState, unitid, unionid, threeUnitId, unionGroupId, campusId, campusName,
    member, memberStatus, memberOrigin, memberJoinTime, welfareMember, welfareMemberJoinTime, userId, `year`
  FROM member_his;
CREATE VIEW member_change_record_latest AS
  SELECT r.* FROM member_change_record r WHERE r.id = (SELECT r2.id FROM member_change_record r2
    WHERE r2.userId = r.userId ORDER BY r2.applyTime DESC, r2.id DESC LIMIT 1);
CREATE VIEW user_history_latest AS
  SELECT h.* FROM user_history h WHERE h.id = (SELECT h2.id FROM user_history h2
    WHERE h2.loginname = h.loginname ORDER BY h2.changeTime DESC, h2.id DESC LIMIT 1);

INSERT INTO audit_state VALUES
  (10, '待部门工会审核', 'orange'), (15, '部门工会未通过', 'red'), (20, '待校工会审核', 'orange'),
  (25, '校工会未通过', 'red'), (30, '入会成功', 'green'), (50, '待部门工会转接审核', 'orange'),
  (55, '部门工会转接未通过', 'red'), (60, '待校工会转接审核', 'orange'), (65, '校工会转接未通过', 'red'),
  (70, '转接成功', 'green');

INSERT INTO sys_role VALUES
  ('r_sysadmin', 'sysadmin', '系统管理员'), ('r_a06', 'A06', '校工会管理员'), ('r_h03', 'H03', '校工会干事'),
  ('9c1f19e385914fef82bc35da7c9ded36', 'gh01', '部门工会管理员'),
  ('5d342e614e9a48288d50154bcdcc75d3', 'H04', '部门工会会员管理员'),
  ('r_public', 'public', '教职工'), ('r_member', 'member', '会员');

INSERT INTO sys_menu VALUES
  ('m01', '个人信息', '/platform/member/person/info', 'ti-user', 'member.info.person'),
  ('m02', '入会申请', '/platform/member/apply/submit', 'ti-write', 'member.apply.submit'),
  ('m03', '部门工会入会审核', '/platform/member/apply/audit/union', 'ti-check', 'member.apply.audit.union'),
  ('m04', '校工会入会审核', '/platform/member/apply/audit/school', 'ti-check-box', 'member.apply.audit.school'),
  ('m05', '工会转接', '/platform/member/change/apply', 'ti-exchange-vertical', 'member.change.apply'),
  ('m06', '部门工会转接审核', '/platform/member/change/audit/union', 'ti-check', 'member.change.audit.union'),
  ('m07', '校工会转接审核', '/platform/member/change/audit/school', 'ti-check-box', 'member.change.audit.school'),
  ('m08', '成员异动管理', '/platform/member/change/mange', 'ti-move', 'member.change.mange'),
  ('m09', '异动记录', '/platform/member/change/records', 'ti-list', 'member.change.records'),
  ('m10', '批量生成会员', '/platform/member/info/batchMake', 'ti-layers', 'member.info.batchMake'),
  ('m11', '数据管理工具', '/platform/member/dataManage', 'ti-settings', 'member.info.dataManage'),
  ('m12', '会员名单', '/platform/member/group/info', 'ti-id-badge', 'member.group.person'),
  ('m13', '手动生成会员', '/platform/member/info/make', 'ti-plus', 'member.info.make'),
  ('m14', '会员分析', '/platform/member/inquire/analysis', 'ti-stats-up', 'member.inquire.analysis'),
  ('m15', '数据看板', '/platform/member/inquire/board', 'ti-dashboard', 'member.inquire.board'),
  ('m16', '历史会员', '/platform/member/inquire/history', 'ti-archive', 'member.inquire.History'),
  ('m17', '会员综合查询', '/platform/member/inquire/integrate', 'ti-search', 'member.inquire.Integrate'),
  ('m18', '会员统计', '/platform/member/inquire/statistics', 'ti-bar-chart', 'member.inquire.Statistics'),
  ('m19', '人员类型统计', '/platform/member/inquire/usertype', 'ti-pie-chart', 'member.inquire.usertype');

INSERT INTO sys_role_menu SELECT r.id, m.id FROM sys_role r, sys_menu m WHERE r.code IN ('sysadmin', 'A06', 'H03');
INSERT INTO sys_role_menu SELECT r.id, m.id FROM sys_role r, sys_menu m
  WHERE r.code IN ('gh01', 'H04') AND m.id NOT IN ('m01', 'm02', 'm04', 'm05', 'm07', 'm11');
INSERT INTO sys_role_menu SELECT r.id, 'm11' FROM sys_role r WHERE r.code = 'H04';
INSERT INTO sys_role_menu SELECT 'r_public', id FROM sys_menu WHERE id IN ('m01', 'm02');
INSERT INTO sys_role_menu SELECT 'r_member', id FROM sys_menu WHERE id IN ('m01', 'm02', 'm05');

INSERT INTO sys_dict VALUES
  ('d_usertype', '', 'UserType', '人员类型', 0), ('d_ut1', 'd_usertype', '在编', '在编', 1),
  ('d_ut2', 'd_usertype', '合同制', '合同制', 2), ('d_ut3', 'd_usertype', '人事代理', '人事代理', 3),
  ('d_userstate', '', 'UserState', '在职状态', 0), ('d_us1', 'd_userstate', '在职', '在职', 1),
  ('d_us2', 'd_userstate', '离职', '离职', 2), ('d_us3', 'd_userstate', '退休', '退休', 3);

-- the school union and its office, home of the admin login
INSERT INTO sys_union VALUES ('un_school', '000', '校工会', '');
INSERT INTO sys_unit VALUES ('unit_school', '校工会办公室', '000', 'un_school', 1);
-- admin / admin123 (password = SHA-256 of salt + password, hex)
INSERT INTO sys_user (id, loginname, username, salt, password, unitid, unionid)
  VALUES ('admin', 'admin', '管理员', 'nutz', SHA2(CONCAT('nutz', 'admin123'), 256), 'unit_school', 'un_school');
INSERT INTO sys_user_role VALUES ('admin', 'r_sysadmin', 'un_school');

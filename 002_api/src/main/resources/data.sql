-- Rows the code assumes: member 1 (the admin, who gets a password only through
-- -Dwasup.manager.admin.password.reset), role 1 (admin) and role 2 (user), cluster 1 and domain 1
-- (the defaults), and member 1 in domain 1 with role 1.
-- Runs at every start and inserts only what is missing. The ids come from the identity columns,
-- so on a new database these rows are the first of their tables and get the ids above.
INSERT INTO role (name) SELECT 'admin' WHERE NOT EXISTS (SELECT 1 FROM role WHERE id = 1);
INSERT INTO role (name) SELECT 'user' WHERE NOT EXISTS (SELECT 1 FROM role WHERE id = 2);

INSERT INTO member (user_id, display_name, block_yn, fail_limit_count)
    SELECT 'admin', 'Administrator', 'N', 0 WHERE NOT EXISTS (SELECT 1 FROM member WHERE id = 1);

INSERT INTO cluster (name, description, create_date, create_user, update_date, update_user, delete_yn)
    SELECT 'Default', 'Default cluster', CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP, 1, 'N'
    WHERE NOT EXISTS (SELECT 1 FROM cluster WHERE id = 1);

INSERT INTO domain (name, description, cluster_id, create_date, create_user, update_date, update_user, delete_yn)
    SELECT 'Default', 'Default domain', 1, CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP, 1, 'N'
    WHERE NOT EXISTS (SELECT 1 FROM domain WHERE id = 1);

INSERT INTO members_roles_domains (member_id, role_id, domain_id)
    SELECT 1, 1, 1 WHERE NOT EXISTS (SELECT 1 FROM members_roles_domains WHERE member_id = 1 AND role_id = 1 AND domain_id = 1);
